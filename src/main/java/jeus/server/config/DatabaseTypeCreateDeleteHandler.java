/*
 * Watches the whole list of database data sources and, on activation, compares the old and new
 * lists by id. Each list is keyed by id through the inherited byId. Ids found only in the old list
 * are deleted through JDBCResourceService, ids found only in the new list are created, and ids
 * present in both are left alone here. Each handled id gets its own change record under the
 * observer's record, and a failed creation leaves that record pending.
 */
package jeus.server.config;

import java.util.Map;

import jeus.jdbc.datasource.DBDataSourceException;
import jeus.server.config.observer.Modify;
import jeus.server.service.JDBCResourceService;
import jeus.util.message.JeusMessage_Configuration;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.DatabaseType;

/** Database data sources defined in or deleted from the domain. */
public class DatabaseTypeCreateDeleteHandler extends AbstractJDBCModifyHandler {

    public DatabaseTypeCreateDeleteHandler() {
        this("dataSource/database");
    }

    /**
     * Subclasses pass another list query; super gets null because this handler is not tied to one
     * data source.
     */
    protected DatabaseTypeCreateDeleteHandler(String query) {
        super(null);
        this.query = query;
    }

    protected void create(Object element) throws DBDataSourceException {
        JDBCResourceService.getInstance().processDatabaseTypeOnCreate((DatabaseType) element);
    }

    protected void delete(Object element) {
        JDBCResourceService.getInstance().processDatabaseTypeOnDelete((DatabaseType) element);
    }

    @Override
    public void applyChanges(Observable observable, Map<String, Modify> changes) {
        Modify modify = changes.get("_this_");
        Map<String, Object> before = byId(modify.getOldValue());
        Map<String, Object> after = byId(modify.getNewValue());
        // Deletions are handled before creations and are always recorded as activated.
        for (Map.Entry<String, Object> element : before.entrySet()) {
            if (!after.containsKey(element.getKey())) {
                delete(element.getValue());
                activated(composeConfigurationChange(element.getKey(), observable.getChange()), modify);
            }
        }
        for (Map.Entry<String, Object> element : after.entrySet()) {
            if (!before.containsKey(element.getKey())) {
                ConfigurationChange change = composeConfigurationChange(element.getKey(), observable.getChange());
                try {
                    create(element.getValue());
                    activated(change, modify);
                } catch (DBDataSourceException e) {
                    pending(change, modify);
                    logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, change.getQuery(), e);
                }
            }
        }
        // The record of the list itself is settled last, after every id has been recorded.
        determineConfigurationChangeValues(observable.getChange(), modify, null);
    }
}
