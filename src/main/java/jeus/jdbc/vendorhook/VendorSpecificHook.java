package jeus.jdbc.vendorhook;

import jeus.jdbc.common.JeusConnectionImpl;
import jeus.jdbc.info.JDBCConnectionPoolInfo;

/** What a database vendor needs done to a pool's connections beyond JDBC; the drivers in use need nothing. */
public class VendorSpecificHook {
    public void initializeHook(JDBCConnectionPoolInfo info) {
    }

    public void beforeReturnConnection(JeusConnectionImpl connection) {
    }
}
