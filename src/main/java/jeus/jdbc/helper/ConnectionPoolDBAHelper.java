package jeus.jdbc.helper;

import java.util.Hashtable;

import jeus.jdbc.connectionpool.JDBCPhysicalConnection;
import jeus.jdbc.info.JDBCConnectionPoolInfo;

/**
 * Records the database session of each connection lent out so that a DBA data source can end it.
 * No DBA data source can be configured in domain.xml, so pools never make one.
 */
public class ConnectionPoolDBAHelper {
    public ConnectionPoolDBAHelper(JDBCConnectionPoolInfo info, Hashtable<?, ?> environment) {
    }

    public void prepareDatabaseSessionId(JDBCPhysicalConnection connection) throws java.sql.SQLException {
    }
}
