package jeus.jdbc.datasource;

/** What an export name is bound to. */
public enum DBDataSourceType {
    DATA_SOURCE, CONNECTION_POOL_DATA_SOURCE, XA_DATA_SOURCE, CLUSTER_DATA_SOURCE
}
