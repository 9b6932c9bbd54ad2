/*
 * The query given to the superclass selects cluster data source elements; create and delete cast
 * each element and hand it to the JDBC resource service, and only create may report a
 * DBDataSourceException.
 */
package jeus.server.config;

import jeus.jdbc.datasource.DBDataSourceException;
import jeus.server.service.JDBCResourceService;
import jeus.xml.binding.jeusDD.ClusterDsType;

/** Cluster data sources defined in or deleted from the domain. */
public class ClusterDsTypeCreateDeleteHandler extends DatabaseTypeCreateDeleteHandler {

    public ClusterDsTypeCreateDeleteHandler() {
        super("dataSource/clusterDs");
    }

    @Override
    protected void create(Object element) throws DBDataSourceException {
        JDBCResourceService.getInstance().processClusterDsTypeOnCreate((ClusterDsType) element);
    }

    @Override
    protected void delete(Object element) {
        JDBCResourceService.getInstance().processClusterDsTypeOnDelete((ClusterDsType) element);
    }
}
