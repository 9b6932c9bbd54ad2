package jeus.jdbc.connectionpool;

import jeus.connector.pool.PhysicalConnectionGroupInfo;

/** The database account of a pooled connection. */
public class JDBCPhysicalConnectionGroupInfo extends PhysicalConnectionGroupInfo {
    public JDBCPhysicalConnectionGroupInfo(String user, String password) {
        super(user, password);
    }
}
