/*
 * Opens one JDBC connection and turns the outcome of a SQL statement into plain text: a
 * tab-separated table for a query, or the update count for anything else. One of the Connect
 * overloads must succeed before executeToString or close, since both use the connection it stores.
 */
package cgl.hpsearch.engine.URIBindings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Runs SQL on a JDBC connection and gives the result as text: a line of column names, then a
 * line a row, tab-separated.
 */
public class DBReadHandler {
    static Logger log = Logger.getLogger("DBReadHandler");
    private Connection conn;

    public boolean Connect(String jdbcURI) {
        try {
            conn = DriverManager.getConnection(jdbcURI);
            return true;
        } catch (Exception e) {
            log.error("Unable to connect to " + jdbcURI, e);
            return false;
        }
    }

    public boolean Connect(String host, int port, String database, String user, String password) {
        try {
            conn = DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/" + database, user, password);
            return true;
        } catch (Exception e) {
            log.error("Unable to connect to " + host + ":" + port + "/" + database, e);
            return false;
        }
    }

    public String executeToString(String query) {
        StringBuffer sb = new StringBuffer();
        try (Statement st = conn.createStatement()) {
            // execute is false when the statement yields no result set, so an UPDATE touching 3
            // rows gives the text "3".
            if (!st.execute(query)) {
                return "" + st.getUpdateCount();
            }
            ResultSet rs = st.getResultSet();
            ResultSetMetaData md = rs.getMetaData();
            int cols = md.getColumnCount();
            for (int i = 1; i <= cols; i++) {
                // Header line: column names with a tab between them and a newline after the last,
                // e.g. id and name give "id\tname\n".
                sb.append(md.getColumnName(i)).append(i < cols ? "\t" : "\n");
            }
            while (rs.next()) {
                for (int i = 1; i <= cols; i++) {
                    // A SQL NULL comes back from getString as null and is appended as the text
                    // "null".
                    sb.append(rs.getString(i)).append(i < cols ? "\t" : "\n");
                }
            }
        } catch (Exception e) {
            log.error("Query failed: " + query, e);
            // The exception's message takes the place of the table. Closing the Statement in
            // try-with-resources also closes its ResultSet.
            return e.getMessage();
        }
        return sb.toString();
    }

    public void close() {
        try {
            conn.close();
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
