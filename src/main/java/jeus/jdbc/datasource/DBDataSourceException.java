/*
 * A checked exception for data source configuration and binding failures, with an optional cause.
 */
package jeus.jdbc.datasource;

import jeus.descriptor.DomainDescriptorException;

/** A data source's configuration or binding is wrong. */
public class DBDataSourceException extends DomainDescriptorException {
    private static final long serialVersionUID = 1L;

    public DBDataSourceException(String message) {
        super(message);
    }

    public DBDataSourceException(String message, Throwable cause) {
        // The superclass is given only the message, so the cause is attached afterwards with
        // initCause.
        super(message);
        initCause(cause);
    }
}
