package jeus.sessionmanager.distributed;

import java.io.Serializable;

/** Where a distributed session container belongs: its clustering scope and the server that keeps its backups. */
public class DistributedSessionServerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String managerScope;
    private final String backupName;

    public DistributedSessionServerInfo(String managerScope, String backupName) {
        this.managerScope = managerScope;
        this.backupName = backupName;
    }

    public String getManagerScope() {
        return managerScope;
    }

    /** null when the scope has no other server. */
    public String getBackupName() {
        return backupName;
    }
}
