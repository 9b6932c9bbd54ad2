/*
 * When the web application starts, looks up jdbc/sample by JNDI, asks the database for the current
 * user and database name, and writes them to the servlet context log. Any failure on the way is
 * logged instead of ending the start-up.
 */
package hello;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

/** At start, looks up the data source jdbc/sample, runs a query and logs the answer. */
public class HelloListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            DataSource dataSource = (DataSource) new InitialContext().lookup("jdbc/sample");
            // The try-with-resources closes the result set, statement and connection in reverse
            // order, even when the query or the logging throws.
            try (Connection connection = dataSource.getConnection();
                 Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT current_user, current_database()")) {
                // A select without a FROM clause yields a single row, so next() is expected to
                // move onto it.
                resultSet.next();
                event.getServletContext().log("jdbc/sample answers: user " + resultSet.getString(1)
                        + ", database " + resultSet.getString(2));
            }
        } catch (Exception e) {
            // Catching Exception covers a missing JNDI name, a failed connection and SQL errors
            // alike, so the listener itself never throws.
            event.getServletContext().log("jdbc/sample cannot be used", e);
        }
    }

    /**
     * Nothing is held between the two calls, so there is nothing to release here.
     */
    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
