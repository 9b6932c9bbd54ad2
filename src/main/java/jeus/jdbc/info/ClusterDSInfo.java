/*
 * Holds the id, the export name and the ordered component data source ids of a cluster data
 * source. It checks that every component names a configured pool and carries an observer for type
 * changes.
 */
package jeus.jdbc.info;

import java.util.List;

import jeus.jdbc.datasource.DBDataSourceException;
import jeus.server.config.Observer;
import jeus.server.service.JDBCResourceService;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;

/** A cluster data source: connections come from its component data sources, tried in order. */
public class ClusterDSInfo {
    private final String dataSourceId;
    private final String jndiExportName;
    /**
     * Stored as given, not copied; the getter hands out the same list.
     */
    private final List<String> componentDataSources;
    /**
     * Set and read by callers; this class only holds it.
     */
    private Observer clusterDSTypeModifyObserver;

    public ClusterDSInfo(String dataSourceId, String jndiExportName, List<String> componentDataSources) {
        this.dataSourceId = dataSourceId;
        this.jndiExportName = jndiExportName;
        this.componentDataSources = componentDataSources;
    }

    /** Each component must be a database data source of the domain. */
    public void validate() throws DBDataSourceException {
        for (String component : componentDataSources) {
            // A component counts as known only if the resource service has pool info for its id.
            // The first unknown one stops validation with its name in the message, and an empty
            // list passes.
            if (JDBCResourceService.getInstance().getJDBCConnectionPoolInfo(component) == null) {
                throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._445, component));
            }
        }
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public String getJndiExportName() {
        return jndiExportName;
    }

    public List<String> getComponentDataSources() {
        return componentDataSources;
    }

    public Observer getClusterDSTypeModifyObserver() {
        return clusterDSTypeModifyObserver;
    }

    public void setClusterDSTypeModifyObserver(Observer observer) {
        clusterDSTypeModifyObserver = observer;
    }
}
