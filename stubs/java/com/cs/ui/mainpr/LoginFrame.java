/*
 * Stand-in for the host program's login frame (not in this repository): it holds the host's
 * database connection, the one in PublicFrame.conn, opened from db_url, db_user and db_password
 * of the user settings.
 */
package com.cs.ui.mainpr;

import common.AllConstants;
import common.PublicFrame;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class LoginFrame {

    public static synchronized Connection getConn() throws SQLException {
        if (PublicFrame.conn == null || PublicFrame.conn.isClosed()) {
            Properties p = AllConstants.propsUserConfig;
            PublicFrame.conn = DriverManager.getConnection(p.getProperty("db_url"), p.getProperty("db_user"),
                    p.getProperty("db_password"));
            PublicFrame.conn.setAutoCommit(false);
        }
        return PublicFrame.conn;
    }
}
