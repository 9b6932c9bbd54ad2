package jeus.jdbc.info;

import java.util.ArrayList;
import java.util.List;

import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.datasource.DBDataSourceType;
import jeus.jdbc.datasource.DataSourceIdAndType;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;

/** An export name and the data sources of this server that export it. */
public class JDBCBindInfo {
    private final String exportName;
    private final List<DataSourceIdAndType> targets = new ArrayList<>();

    public JDBCBindInfo(String exportName) {
        this.exportName = exportName;
    }

    public String getExportName() {
        return exportName;
    }

    public void addServerTarget(DBDataSourceType type, String dataSourceId) {
        targets.add(new DataSourceIdAndType(type, dataSourceId));
    }

    /** An export name is bound to one data source: a second one exporting it is refused. */
    public void validate() throws DBDataSourceException {
        if (targets.size() > 1) {
            throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._477, exportName, targets.get(1).getDataSourceId()));
        }
    }

    public DataSourceIdAndType getDSIdAndType() {
        return targets.get(0);
    }
}
