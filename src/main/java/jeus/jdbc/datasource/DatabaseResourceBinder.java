/*
 * Binds and unbinds export names in the default InitialContext, opening and closing a context for
 * each call. A bound entry is a Reference to DataSource whose one address carries the
 * DataSourceIdAndType, so the object factory can later build the data source from it. Naming
 * failures become DBDataSourceException.
 */
package jeus.jdbc.datasource;

import static jeus.util.message.JeusMessage_JDBC.*;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.sql.DataSource;

import jeus.jdbc.common.JDBCCommonObjectFactory;
import jeus.jdbc.info.JDBCBindInfo;
import jeus.jndi.objectfactory.SerializableRefAddr;
import jeus.util.logging.JeusLogger;

/** Binds export names in the server's naming to references that JDBCCommonObjectFactory resolves. */
public class DatabaseResourceBinder {
    private static final JeusLogger logger = JeusLogger.getLogger("jeus.jdbc");

    public static void bind(JDBCBindInfo bindInfo) throws DBDataSourceException {
        // Uses the first target; JDBCBindInfo.validate refuses more than one, and with none
        // getDSIdAndType throws IndexOutOfBoundsException.
        DataSourceIdAndType target = bindInfo.getDSIdAndType();
        Reference reference = new Reference(DataSource.class.getName(), JDBCCommonObjectFactory.class.getName(), null);
        reference.add(new SerializableRefAddr("data-source", target));
        try {
            InitialContext context = new InitialContext();
            try {
                context.bind(bindInfo.getExportName(), reference);
            } finally {
                // Closed in finally, so a failed bind or unbind does not leave the context open.
                context.close();
            }
        } catch (NamingException e) {
            throw new DBDataSourceException(e.toString(), e);
        }
        // Logged only after the bind has succeeded.
        logger.log(_100_LEVEL, _100, bindInfo.getExportName(), target.getDataSourceId());
    }

    public static void unbind(String exportName) throws DBDataSourceException {
        try {
            InitialContext context = new InitialContext();
            try {
                context.unbind(exportName);
            } finally {
                context.close();
            }
        } catch (NamingException e) {
            throw new DBDataSourceException(e.toString(), e);
        }
        logger.log(_101_LEVEL, _101, exportName);
    }
}
