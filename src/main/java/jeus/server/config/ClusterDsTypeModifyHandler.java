/*
 * Marks every changed child of one cluster data source as pending and logs it as not dynamic, then
 * derives the element's own state from its children, so any changed child leaves the element
 * pending.
 */
package jeus.server.config;

import java.util.Map;

import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.message.JeusMessage_Configuration;
import jeus.util.server.config.ConfigurationChange;

/** Changes of a cluster data source: none applies at runtime, each is pending until restart. */
public class ClusterDsTypeModifyHandler extends AbstractJDBCModifyHandler {

    public ClusterDsTypeModifyHandler(String dataSourceId) {
        super(dataSourceId);
        query = QueryFactory.getClusterDs(dataSourceId);
        // The child names this handler watches, returned by getQueries.
        queries = new String[] {"exportName", "componentDataSources"};
    }

    @Override
    public void applyChanges(Observable observable, Map<String, Modify> changes) {
        ConfigurationChange change = composeConfigurationChange(null, observable.getChange());
        for (Map.Entry<String, Modify> child : changes.entrySet()) {
            // The _this_ entry carries the element's own change rather than a child's; it is
            // skipped here and passed on below.
            if (child.getKey().equals("_this_")) continue;
            pending(composeConfigurationChange(child.getKey(), change), child.getValue());
            logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query, "This is not a dynamic configuration.");
        }
        // When no child was recorded, allMatch on the empty list is true and the element becomes
        // ACTIVATED.
        determineConfigurationChangeValues(change, changes.get("_this_"), null);
    }
}
