package jeus.server.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jeus.server.config.observer.Modify;
import jeus.util.logging.JeusLogger;
import jeus.util.server.config.ConfigurationChange;

/** Applies the changes of one data source element and records per child whether they are activated or pending. */
public abstract class AbstractJDBCModifyHandler implements ModifyHandler {
    protected static final JeusLogger logger = JeusLogger.getLogger("jeus.jdbc");

    protected final String dataSourceId;
    protected String query;
    protected String[] queries;

    protected AbstractJDBCModifyHandler(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public String[] getQueries() {
        return queries;
    }

    /** The record of a child's change under the parent's (the same one when asked again); null gives the parent. */
    protected ConfigurationChange composeConfigurationChange(String childQuery, ConfigurationChange parent) {
        if (childQuery == null) {
            return parent;
        }
        String childPath = parent.getQuery() + "/" + childQuery;
        for (ConfigurationChange child : parent.getChildren()) {
            if (child.getQuery().equals(childPath)) {
                return child;
            }
        }
        ConfigurationChange child = new ConfigurationChange(childPath);
        parent.getChildren().add(child);
        return child;
    }

    protected void activated(ConfigurationChange change, Modify modify) {
        change.setState(ConfigurationChange.State.ACTIVATED);
    }

    protected void pending(ConfigurationChange change, Modify modify) {
        change.setState(ConfigurationChange.State.PENDING);
    }

    /** The element's change is activated when every child's is, else pending until restart. */
    protected void determineConfigurationChangeValues(ConfigurationChange change, Modify thisModify, Object runtimeObject) {
        boolean activated = change.getChildren().stream().allMatch(child -> child.getState() == ConfigurationChange.State.ACTIVATED);
        change.setState(activated ? ConfigurationChange.State.ACTIVATED : ConfigurationChange.State.PENDING);
    }

    /** The data source elements of a list by their ids. */
    static Map<String, Object> byId(Object elements) {
        Map<String, Object> byId = new LinkedHashMap<>();
        if (elements != null) {
            for (Object element : (List<?>) elements) {
                byId.put((String) Utils.read(element, "dataSourceId"), element);
            }
        }
        return byId;
    }
}
