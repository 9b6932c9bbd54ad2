/*
 * Kinds of pool that a pool reports from its getType method.
 */
package jeus.connector.pool;

public enum ConnectionPoolType {
    JDBC_CPDS_TYPE, JDBC_XADS_TYPE
}
