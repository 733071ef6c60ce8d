/*
 * Answers the PL/SQL calls that StandInStatement forwards, choosing by the text after the last dot
 * of the name. runQuery reads a JSON request array from a Blob and returns a Blob holding a JSON
 * object with a results array. The experiment-result calls return tab-separated text as a
 * StandInClob. updateExperimentCounts recomputes GENE_COUNT and RNAI_COUNT from the saved
 * analyses, binding the one experiment ID to all three placeholders.
 */
package standin.oracle;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the stored PL/SQL packages of the RNAi index database (RNAIQUERY, RNAI_UTILS):
 * each function computes its answer from the stand-in's tables.
 */
class RnaiQuery {

    private static final String SINGLES =
            "SELECT r.RNAI_ID AS rnai_id, r.ROOT_NUMBER AS root_number, r.LOT_NUMBER AS lot_number, r.SUBSTANCE_ID AS substance_id,"
            + " r.TARGET_TYPE AS target_type, r.PRIMARY_GENE_ID AS primary_gene_id, g.ENTREZGENE_ID AS primary_entrezgene_id,"
            + " g.GENE_SYMBOL AS primary_gene_symbol, g.GENE_NAME AS primary_gene_name, g.ORGANISM AS organism,"
            + " r.OTHER_GENE_TARGETS AS other_gene_targets, r.TYPE AS type, r.VENDOR AS vendor, r.VENDOR_ID AS vendor_id,"
            + " r.SEQUENCE AS sequence, r.REGISTERED_DATE AS registered_date, e.BARCODE AS barcode, e.WELLROW AS wellrow,"
            + " e.WELLCOLUMN AS wellcolumn, e.POC AS poc"
            + " FROM EXPERIMENT_RESULTS e JOIN RNAI r ON r.RNAI_ID = e.RNAI_ID LEFT JOIN GENES g ON g.GENE_ID = r.PRIMARY_GENE_ID"
            + " WHERE e.EXPERIMENT_ID = ? AND r.RNAI_ID NOT IN (SELECT MIXTURE_RNAI_ID FROM RNAI_MIXTURE_COMPONENTS)"
            + " ORDER BY e.BARCODE, e.WELLROW, e.WELLCOLUMN";
    private static final String MIXTURES =
            "SELECT r.RNAI_ID AS rnai_id, r.ROOT_NUMBER AS root_number, r.LOT_NUMBER AS lot_number, r.SUBSTANCE_ID AS substance_id,"
            + " r.VENDOR_PRODUCT_ID AS vendor_product_id, r.VENDOR_PRODUCT_NAME AS vendor_product_name, r.TARGET_TYPE AS target_type,"
            + " r.REGISTERED_DATE AS registered_date, e.BARCODE AS barcode, e.WELLROW || e.WELLCOLUMN AS well_id, e.POC AS poc,"
            + " e.WELLROW AS wellrow, e.WELLCOLUMN AS wellcolumn"
            + " FROM EXPERIMENT_RESULTS e JOIN RNAI r ON r.RNAI_ID = e.RNAI_ID"
            + " WHERE e.EXPERIMENT_ID = ? AND r.RNAI_ID IN (SELECT MIXTURE_RNAI_ID FROM RNAI_MIXTURE_COMPONENTS)"
            + " ORDER BY e.BARCODE, e.WELLROW, e.WELLCOLUMN";
    private static final String COMPONENTS =
            "SELECT m.MIXTURE_RNAI_ID AS mixture_rnai_id, r.RNAI_ID AS rnai_id, r.ROOT_NUMBER AS root_number, r.LOT_NUMBER AS lot_number,"
            + " r.SUBSTANCE_ID AS substance_id, r.PRIMARY_GENE_ID AS primary_gene_id, g.ENTREZGENE_ID AS primary_entrezgene_id,"
            + " g.GENE_SYMBOL AS primary_gene_symbol, g.GENE_NAME AS primary_gene_name, g.ORGANISM AS organism, r.TYPE AS type,"
            + " r.VENDOR AS vendor, r.VENDOR_ID AS vendor_id, r.VENDOR_PRODUCT_ID AS vendor_product_id,"
            + " r.VENDOR_PRODUCT_NAME AS vendor_product_name, r.TARGET_TYPE AS target_type, r.SEQUENCE AS sequence,"
            + " r.REGISTERED_DATE AS registered_date, r.OTHER_GENE_TARGETS AS other_gene_targets,"
            + " CASE WHEN r.OTHER_GENE_TARGETS IS NULL THEN 'N' ELSE 'Y' END AS has_secondary_targets"
            + " FROM RNAI_MIXTURE_COMPONENTS m JOIN RNAI r ON r.RNAI_ID = m.RNAI_ID LEFT JOIN GENES g ON g.GENE_ID = r.PRIMARY_GENE_ID"
            + " WHERE m.MIXTURE_RNAI_ID IN (SELECT RNAI_ID FROM EXPERIMENT_RESULTS WHERE EXPERIMENT_ID = ?)"
            + " ORDER BY m.MIXTURE_RNAI_ID, r.RNAI_ID";
    private static final String EXPERIMENT =
            "SELECT EXPERIMENT_ID AS experiment_id, EXPERIMENT_NAME AS experiment_name FROM EXPERIMENTS"
            + " WHERE CAST(EXPERIMENT_ID AS VARCHAR) = ?";
    private static final String COMPOUND =
            "SELECT r.RNAI_ID AS rnai_id, r.ROOT_NUMBER AS root_number, r.LOT_NUMBER AS lot_number, r.SUBSTANCE_ID AS substance_id,"
            + " r.SEQUENCE AS sequence, r.PRIMARY_GENE_ID AS primary_gene_id, g.GENE_SYMBOL AS primary_gene_symbol,"
            + " r.OTHER_GENE_TARGETS AS other, r.VENDOR AS vendor"
            + " FROM RNAI r LEFT JOIN GENES g ON g.GENE_ID = r.PRIMARY_GENE_ID"
            + " WHERE CAST(r.ROOT_NUMBER AS VARCHAR) = ? AND CAST(r.LOT_NUMBER AS VARCHAR) = ?";
    private static final String UPDATE_COUNTS =
            "UPDATE EXPERIMENTS SET"
            + " GENE_COUNT = (SELECT COUNT(DISTINCT COALESCE(ar.GENE_ID, -ar.GENE_MIXTURE_ID)) FROM ANALYSIS_RESULTS ar"
            + " JOIN ANALYSIS a ON a.ANALYSIS_ID = ar.ANALYSIS_ID WHERE a.EXPERIMENT_ID = ?),"
            + " RNAI_COUNT = (SELECT COUNT(DISTINCT ir.RNAI_ID) FROM ANALYSIS_IND_RESULTS ir"
            + " JOIN ANALYSIS a ON a.ANALYSIS_ID = ir.ANALYSIS_ID WHERE a.EXPERIMENT_ID = ?)"
            + " WHERE EXPERIMENT_ID = ?";

    /**
     * Runs the function or procedure of the given name, e.g. RNAIQUERY.runQuery, with the bound
     * values in parameter order.
     */
    static Object call(Connection conn, String name, Object[] values) throws SQLException {
        switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "runQuery":
                return runQuery(conn, (String) values[0], (String) values[1], (Blob) values[2]);
            case "getExperimentResults":
                return new StandInClob(toText(conn, SINGLES, values[0], true));
            case "getExperimentResults4Mixtures":
                return new StandInClob(toText(conn, MIXTURES, values[0], false));
            case "getExpRNAiMixtureComponents":
                return new StandInClob(toText(conn, COMPONENTS, values[0], true));
            case "updateExperimentCounts":
                try (PreparedStatement stmt = conn.prepareStatement(UPDATE_COUNTS)) {
                    for (int i = 1; i <= 3; i++) {
                        stmt.setObject(i, values[0]);
                    }
                    stmt.executeUpdate();
                }
                return null;
            default:
                throw new SQLException("PLS-00302: component " + name + " must be declared");
        }
    }

    /**
     * EXPERIMENT_IDS/EXPERIMENTS and COMPOUND_IDS/RNAI: looks up each requested object, in request
     * order; what is not found is left out.
     */
    private static Blob runQuery(Connection conn, String input, String output, Blob request) throws SQLException {
        JSONArray requested = new JSONArray(new String(request.getBytes(1, (int) request.length()), StandardCharsets.UTF_8));
        JSONArray results = new JSONArray();
        boolean experiments = input.equals("EXPERIMENT_IDS");
        try (PreparedStatement stmt = conn.prepareStatement(experiments ? EXPERIMENT : COMPOUND)) {
            for (int i = 0; i < requested.length(); i++) {
                JSONObject values = requested.getJSONObject(i);
                if (experiments) {
                    stmt.setString(1, values.optString("experiment_id"));
                } else {
                    stmt.setString(1, values.optString("root_number"));
                    stmt.setString(2, values.optString("lot_number"));
                }
                ResultSet rset = stmt.executeQuery();
                ResultSetMetaData meta = rset.getMetaData();
                while (rset.next()) {
                    JSONObject result = new JSONObject();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        result.putOpt(meta.getColumnLabel(c).toLowerCase(), rset.getObject(c));
                    }
                    // every compound carries its sequence, empty when it has none ('' is NULL in Oracle mode)
                    results.put(experiments ? result : result.put("sequence", result.optString("sequence")));
                }
            }
        }
        return new SerialBlob(new JSONObject().put("results", results).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The query's rows as tab-separated text under a header of the column names; without rows the
     * header is given only when asked for.
     */
    private static String toText(Connection conn, String sql, Object experimentID, boolean headerAlways) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setObject(1, experimentID);
            ResultSet rset = stmt.executeQuery();
            ResultSetMetaData meta = rset.getMetaData();
            StringBuilder text = new StringBuilder();
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                text.append(c > 1 ? "\t" : "").append(meta.getColumnLabel(c).toLowerCase());
            }
            text.append('\n');
            boolean rows = false;
            while (rset.next()) {
                rows = true;
                for (int c = 1; c <= meta.getColumnCount(); c++) {
                    String value = rset.getString(c);
                    text.append(c > 1 ? "\t" : "").append(value == null ? "" : value);
                }
                text.append('\n');
            }
            return rows || headerAlways ? text.toString() : "";
        }
    }
}
