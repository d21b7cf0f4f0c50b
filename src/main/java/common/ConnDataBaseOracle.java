/*
 * Opens a JDBC connection to the Oracle database named by dbName, on the host read from the user
 * config property oracle_server_ip and port 1521, and turns auto-commit off so callers must commit
 * or roll back themselves.
 */
package common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnDataBaseOracle {
    public static int msg_id = -1;
    
    public ConnDataBaseOracle() {
    }

    public static Connection createNewConnection(String dbName, String user, String pass) {
        
        Connection conn = null;
        String server_ip = AllConstants.propsUserConfig.getProperty("oracle_server_ip");
        
        
        
        String dest = "jdbc:oracle:thin:@" + server_ip + ":1521:" + dbName;
       
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            conn = DriverManager.getConnection(dest, user, pass);
            conn.setAutoCommit(false);
        } catch (SQLException econn) {
            econn.printStackTrace();
        }

        // Null if getConnection failed; errors here are only printed, never thrown.
        return conn;
    }  
}
