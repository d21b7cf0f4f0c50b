/*
 * Stand-in for the Oracle JDBC driver, as no Oracle server can be had here. It takes
 * jdbc:oracle:thin:@host:port:db and hands on to the MariaDB server on that host (port 3306),
 * which checks the user and password it is given.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements java.sql.Driver {
    static final String PREFIX = "jdbc:oracle:thin:@";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String[] hostPortDb = url.substring(PREFIX.length()).split(":");
        return DriverManager.getConnection("jdbc:mariadb://" + hostPortDb[0] + ":3306/" + hostPortDb[2], info);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() {
        return Logger.getLogger("oracle.jdbc");
    }
}
