package pelbetor.ri.oracle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Hands out connections from the pools of OraConnectionManager; the close methods are quiet and
 * accept null. Closing a connection rolls back what it has not committed.
 */
public class OraSQLManager {

    public Connection getConnection(String poolName) throws SQLException {
        return OraConnectionManager.getInstance().getConnection(poolName);
    }

    /**
     * Same as close(Connection).
     */
    public static void closeResources(Connection conn) {
        close(conn);
    }

    public static void close(Connection conn) {
        try {
            // JDBC leaves what close does with open work to the driver; rolling back first means
            // uncommitted work is always discarded.
            if (conn != null && !conn.getAutoCommit()) conn.rollback();
        } catch (SQLException e) {
        }
        // Separate try, so a failed rollback still closes the connection.
        try {
            if (conn != null) conn.close();
        } catch (SQLException e) {
        }
    }

    public static void close(Statement stmt) {
        try {
            if (stmt != null) stmt.close();
        } catch (SQLException e) {
        }
    }

    public static void close(ResultSet rset) {
        try {
            if (rset != null) rset.close();
        } catch (SQLException e) {
        }
    }
}
