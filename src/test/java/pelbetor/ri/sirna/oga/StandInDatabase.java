/*
 * Sets up a JDBC database per directory for tests. The constructor routes both connection pools to
 * its URL through system properties and loads the example data script; update and query then open
 * a fresh connection on each call. readTab reads the tab-separated reports a run writes.
 */
package pelbetor.ri.sirna.oga;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A fresh stand-in database holding the example data, with the pools pointed at it.
 */
public class StandInDatabase {
    public final String url;

    public StandInDatabase(File dir) throws SQLException {
        // The URL lies under the given directory, so each test's temporary folder gets its own
        // database.
        url = "jdbc:standin:" + new File(dir, "rnai").getAbsolutePath();
        // System properties are JVM-wide, so the most recently built instance decides where both
        // pools connect.
        System.setProperty("ora.pool." + Constants.RNAI_INDEX_POOL, url);
        System.setProperty("ora.pool." + Constants.SIRNA_POOL, url);
        // Runs only after the URL and pool properties are set; the script must be on the test
        // classpath.
        update("RUNSCRIPT FROM 'classpath:/standin/example-data.sql'");
    }

    public int update(String sql) throws SQLException {
        try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {
            return stmt.executeUpdate(sql);
        }
    }

    /**
     * The rows of a query, each as its values joined by '|'.
     */
    public List<String> query(String sql) throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement();
             ResultSet rset = stmt.executeQuery(sql)) {
            while (rset.next()) {
                StringBuilder row = new StringBuilder();
                for (int c = 1; c <= rset.getMetaData().getColumnCount(); c++) {
                    // JDBC columns are 1-based, and a SQL NULL appears as the text "null".
                    row.append(c > 1 ? "|" : "").append(rset.getString(c));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * The lines of the named file found below the directory.
     */
    public static List<String[]> readTab(Path dir, String fileName) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            // Files.walk also searches subfolders; the first match wins, and a missing file throws
            // NoSuchElementException.
            Path file = files.filter(p -> p.getFileName().toString().equals(fileName)).findFirst().orElseThrow();
            // The -1 limit keeps trailing empty fields, so column positions stay fixed when a
            // row's last cells are blank.
            return Files.readAllLines(file).stream().map(line -> line.split("\t", -1)).collect(Collectors.toList());
        }
    }
}
