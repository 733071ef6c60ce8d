package pelbetor.ri.oracle;

import pelbetor.ri.json.JSONException;
import pelbetor.ri.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * JSON passed to and from stored procedures in BLOBs.
 */
public class ExtOracle {

    /**
     * The list as a JSON array of objects, in a new BLOB of the connection.
     */
    public static Blob createBlob(Connection conn, List<Map<String, String>> values) throws SQLException {
        Blob blob = conn.createBlob();
        // JDBC BLOB positions start at 1. Each map becomes one JSON object, stored as UTF-8 text.
        blob.setBytes(1, new JSONArray(values).toString().getBytes(StandardCharsets.UTF_8));
        return blob;
    }

    /**
     * Reads the BLOB's text as a JSON object, freeing the BLOB afterwards when asked.
     */
    public static JSONObject readJSONObjectFromBlob(Blob blob, boolean free) throws SQLException, JSONException {
        // The text is copied out before any free, since a freed BLOB can no longer be read.
        String text = new String(blob.getBytes(1, (int) blob.length()), StandardCharsets.UTF_8);
        if (free) {
            // Freed before parsing, so a BLOB holding invalid JSON is still released.
            blob.free();
        }
        return new JSONObject(text);
    }
}
