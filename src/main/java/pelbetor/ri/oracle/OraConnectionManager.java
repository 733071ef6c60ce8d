package pelbetor.ri.oracle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Holds the named connection pools: a JDBC URL for each pool name. The system property
 * ora.pool.&lt;pool name&gt;, when set, takes the place of the URL the code gives, so a pool can
 * be pointed at another database. The account comes from the settings ora.pool.&lt;pool name&gt;.user
 * and ora.pool.&lt;pool name&gt;.password, never from the code.
 */
public class OraConnectionManager {
    /**
     * The one instance; the static addConnectionPool writes into it.
     */
    private static final OraConnectionManager INSTANCE = new OraConnectionManager();
    private static boolean logOnNoFile;

    /**
     * Concurrent so pools can be added while other threads look them up; adding a name again
     * replaces its URL.
     */
    private final Map<String, String> poolURLs = new ConcurrentHashMap<String, String>();
    private final Properties defaultCacheProperties = new Properties();

    public static OraConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sets a property handed to the driver with every connection the pools open.
     */
    public void setDefaultCacheProperty(String name, String value) {
        defaultCacheProperties.setProperty(name, value);
    }

    /**
     * Whether pool changes are written to the "oga" log.
     */
    public static void setLogOnNoFile(boolean log) {
        logOnNoFile = log;
    }

    public static void addConnectionPool(String poolName, String jdbcUrl) throws SQLException {
        // The override is read once, here; setting ora.pool.<name> after the pool is added does
        // not change it.
        INSTANCE.poolURLs.put(poolName, System.getProperty("ora.pool." + poolName, jdbcUrl));
        if (logOnNoFile) {
            Logger.getLogger("oga").info("Added connection pool " + poolName);
        }
    }

    /**
     * Package-private: other callers go through OraSQLManager.
     */
    Connection getConnection(String poolName) throws SQLException {
        String url = poolURLs.get(poolName);
        if (url == null) {
            throw new SQLException("No connection pool named " + poolName);
        }
        Properties info = new Properties();
        // A fresh copy per connection, so the account set below never lands in the shared
        // defaults.
        info.putAll(defaultCacheProperties);
        // Account settings win over a default property of the same name; when unset, the default,
        // if any, is used.
        for (String name : new String[]{"user", "password"}) {
            String value = System.getProperty("ora.pool." + poolName + "." + name);
            if (value != null) {
                info.setProperty(name, value);
            }
        }
        // Each call opens a new connection through DriverManager; nothing here reuses one.
        return DriverManager.getConnection(url, info);
    }
}
