package jeus.server.config.util;

/** Query paths (see Utils.read) of data source elements in the domain. */
public class QueryFactory {
    public static String getDatabase(String dataSourceId) {
        return "dataSource/database[dataSourceId=" + dataSourceId + "]";
    }

    public static String getClusterDs(String dataSourceId) {
        return "dataSource/clusterDs[dataSourceId=" + dataSourceId + "]";
    }
}
