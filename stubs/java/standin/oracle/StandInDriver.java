package standin.oracle;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the Oracle database servers: a JDBC driver for URLs jdbc:standin:&lt;file&gt;, whose
 * connections work on an H2 database file in Oracle mode. The schema (stubs/resources/standin/
 * schema.sql) is created when the file is first opened. Statements come back as Oracle statement
 * types (see StandInStatement); everything else is H2's own.
 */
public class StandInDriver implements Driver {
    private static final String PREFIX = "jdbc:standin:";

    static {
        try {
            DriverManager.registerDriver(new StandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String file = new File(url.substring(PREFIX.length())).getAbsolutePath();
        Connection h2 = DriverManager.getConnection("jdbc:h2:" + file + ";MODE=Oracle", "sa", "");
        createSchema(h2);
        return (Connection) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(),
                new Class<?>[]{Connection.class}, new ConnectionHandler(h2));
    }

    private static synchronized void createSchema(Connection h2) throws SQLException {
        try (Statement stmt = h2.createStatement()) {
            ResultSet tables = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'JPROC_QUERIES'");
            tables.next();
            if (tables.getInt(1) == 0) {
                stmt.execute("RUNSCRIPT FROM 'classpath:/standin/schema.sql'");
            }
        }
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

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Statements are prepared as Oracle statements and CLOBs are Oracle CLOBs; the rest goes to
     * H2.
     */
    private static class ConnectionHandler implements InvocationHandler {
        private final Connection h2;

        ConnectionHandler(Connection h2) {
            this.h2 = h2;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "prepareStatement":
                case "prepareCall":
                    return StandInStatement.prepare(h2, (String) args[0]);
                case "createClob":
                    return new StandInClob("");
                default:
                    return StandInStatement.invokeOn(h2, method, args);
            }
        }
    }
}
