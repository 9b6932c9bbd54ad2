/*
 * An immutable pair of a data source id and its kind, naming what an export name resolves to.
 */
package jeus.jdbc.datasource;

import java.io.Serializable;

/** One data source an export name is bound to. */
public class DataSourceIdAndType implements Serializable {
    /**
     * Serializable because DatabaseResourceBinder stores it in a naming reference address.
     */
    private static final long serialVersionUID = 1L;
    private final DBDataSourceType type;
    private final String dataSourceId;

    public DataSourceIdAndType(DBDataSourceType type, String dataSourceId) {
        this.type = type;
        this.dataSourceId = dataSourceId;
    }

    public DBDataSourceType getType() {
        return type;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }
}
