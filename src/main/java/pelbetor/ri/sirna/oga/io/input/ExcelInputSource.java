/*
 * Reads siRNA screening results from one worksheet of an Excel workbook and turns each usable row
 * into an SIRNADataRecord, grouped into GeneGroupSets keyed by plate barcode. readData(Experiment)
 * stores the sheet name and POC column in fields that the no-argument readData() then reads. That
 * method makes two passes over the sheet: the first gathers every "root#lot" compound ID, which
 * getRNAi looks up in one stored-procedure call. The second pass builds records only for rows
 * whose compound ID came back from that lookup.
 */
package pelbetor.ri.sirna.oga.io.input;

import pelbetor.ri.json.JSONArray;
import pelbetor.ri.json.JSONException;
import pelbetor.ri.json.JSONObject;
import pelbetor.ri.oracle.ExtOracle;
import pelbetor.ri.oracle.OraSQLManager;
import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.Constants;
import pelbetor.ri.sirna.oga.data.ExcelSourceExperiment;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.PlateCoordinate;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.types.SIRNAType;
import pelbetor.ri.util.ExtString;

import java.io.File;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelInputSource extends AbstractSIRNASource {

    private Workbook wb;
    /**
     * Maps a zero-based POI column index to the kind of data in that column; the constructor
     * requires PLATEID, PLATEROW, PLATECOLUMN and COMPOUNDID to appear among the values.
     */
    private Map<Integer, ColumnType> columnMapping;
    private File sourceFile;
    /**
     * Null means no sheet was chosen; readData() then uses the first sheet and stores its name
     * here.
     */
    private String experimentSheetName;
    /**
     * Stays -1 until an ExcelSourceExperiment supplies it; a POC entry in columnMapping overrides
     * it in readData().
     */
    private int pocColumnNum;

    public File getSourceFile() {
        return sourceFile;
    }

    public enum ColumnType {

        PLATEID, PLATEROW, PLATECOLUMN, COMPOUNDID, REFERENCESET, POC;

        /**
         * Normalises before matching, so "Plate_Row" and "compound id" both match (as PLATEROW and
         * COMPOUNDID); any unmatched or null input returns null instead of throwing.
         */
        public static ColumnType fromString(String s) {
            try {
                return ColumnType.valueOf(s.toUpperCase().replaceAll("_", "").replaceAll("\\s+", ""));
            } catch (Exception e) {
                return null;
            }
        }
    }

    public ExcelInputSource(Workbook wb, File sourceFile, Map<Integer, ColumnType> columnMapping, CalculationOptions calculationOptions) {
        super(calculationOptions);
        this.wb = wb;
        this.sourceFile = sourceFile;
        this.experimentSheetName = null;
        this.pocColumnNum = -1;
        this.columnMapping = columnMapping;
        // POC is not checked here because it can instead come from the experiment's POC column
        // number.
        for (ColumnType requiredColumnType : new ColumnType[]{
					ColumnType.PLATEID,
					ColumnType.PLATEROW,
					ColumnType.PLATECOLUMN,
					ColumnType.COMPOUNDID}) {
            boolean found = false;
            for (int colIndex : columnMapping.keySet()) {
                if (this.columnMapping.get(colIndex).equals(requiredColumnType)) {
                    found = true;
                }
            }
            if (!found) {
                throw new IllegalArgumentException("Required column type " + requiredColumnType + " not provided.");
            }
        }
    }

    @Override
    public void readData(Experiment experiment) throws IOException, SQLException {
        // Only an Excel experiment carries a sheet name and POC column; any other experiment is
        // replaced by one with id -1 named after the first sheet, leaving these fields unchanged.
        if (experiment instanceof ExcelSourceExperiment) {
            ExcelSourceExperiment excelSourceExperiment = (ExcelSourceExperiment) experiment;
            this.experimentSheetName = excelSourceExperiment.getSheetName();
            this.pocColumnNum = excelSourceExperiment.getPocColumnNum();
            super.readData(experiment);
        } else {
            super.readData(new Experiment(-1, wb.getSheetName(0)));
        }

    }

    protected Map<String, GeneGroupSet> readData() throws SQLException, IOException {
        Map<String, GeneGroupSet> geneGroupSetsByGroupID = new LinkedHashMap<String, GeneGroupSet>();

        Connection conn = null;
        try {
            // The pooled connection is used only by getRNAi and is closed in the finally block
            // even when reading fails.
            conn = (new OraSQLManager()).getConnection(Constants.RNAI_INDEX_POOL);
 
            // Open the selected worksheet from the Excel file
            Sheet sheet = null;
            if (experimentSheetName != null) {
                sheet = wb.getSheet(experimentSheetName);
            } else {
                sheet = wb.getSheetAt(0);
                experimentSheetName = sheet.getSheetName();
            }
            if (sheet == null) {
                throw new IOException("Invalid Worksheet reference");
            }

            int plateIDXLColNum = -1,
                    plateRowXLColNum = -1,
                    plateColumnXLColNum = -1,
                    compoundIDXLColNum = -1,
                    POCXLColNum = pocColumnNum;


            // If two indices map to the same type, the index iterated last wins.
            for (int colIndex : columnMapping.keySet()) {
                ColumnType columnType = columnMapping.get(colIndex);
                switch (columnType) {
                    case PLATEID:
                        plateIDXLColNum = colIndex;
                        break;
                    case PLATEROW:
                        plateRowXLColNum = colIndex;
                        break;
                    case PLATECOLUMN:
                        plateColumnXLColNum = colIndex;
                        break;
                    case COMPOUNDID:
                        compoundIDXLColNum = colIndex;
                        break;
                    case POC:
                        POCXLColNum = colIndex;
                        break;
                }
            }

            if (plateIDXLColNum == -1) {
                throw new IOException("Unable to identify plate ID column");
            }
            if (plateRowXLColNum == -1) {
                throw new IOException("Unable to identify plate row column");
            }
            if (plateColumnXLColNum == -1) {
                throw new IOException("Unable to identify plate column column");
            }
            if (compoundIDXLColNum == -1) {
                throw new IOException("Unable to identify compound ID column");
            }
            // The POC column can come from either columnMapping or the experiment, so it is only
            // checked after both have been applied.
            if (POCXLColNum == -1) {
                throw new IOException("Unable to identify POC column");
            }

            Set<String> compoundIDs = new HashSet<String>();
            // First pass covers every row, including row 0; only text of the form "root#lot" is
            // collected, so a numeric cell such as 123 (read as "123.0") is never looked up.
            for (Row row : sheet) {
                Cell compoundIDCell = row.getCell(compoundIDXLColNum);
                if (compoundIDCell != null) {
                    String value = getCellValue(compoundIDCell, "");
                    if (value.split("#").length == 2) {
                        compoundIDs.add(value);
                    }
                }
            }

            Map<String, JSONObject> rnaiRecordMap = new HashMap<String, JSONObject>();
            List<JSONObject> rnaiRecords = getRNAi(conn, compoundIDs).asList();
            for (JSONObject rnaiRecord : rnaiRecords) {
                // Keys are rebuilt from the integer root and lot numbers, so a row's text must
                // match exactly: "123#4" is found, but "0123#4" is not.
                String compoundID = rnaiRecord.getInt("root_number") + "#" + rnaiRecord.getInt("lot_number");
                rnaiRecordMap.put(compoundID, rnaiRecord);
            }
            Set<String> rnaiRecordMapKeys = rnaiRecordMap.keySet();
            compoundIDs.removeAll(rnaiRecordMapKeys);

            for (Row row : sheet) {

                // Row 0 is treated as a header and skipped in this pass.
                if (row.getRowNum() > 0) {
                    // Read the well info for the current row
                    String plateID = getCellValue(row.getCell(plateIDXLColNum), null);
                    String plateRow = getCellValue(row.getCell(plateRowXLColNum), null);
                    double plateColumn = getCellNumericValue(row.getCell(plateColumnXLColNum), Double.NaN);
                    String compoundID = getCellValue(row.getCell(compoundIDXLColNum), null);
                    double poc = getCellNumericValue(row.getCell(POCXLColNum), Double.NaN);
                    // If any of the core information was missing then do not process this row.
                    if (plateID == null || plateRow == null || Double.isNaN(plateColumn) || compoundID == null || Double.isNaN(poc)) {
                        continue;
                    }

                    // Only the first character of the row text is kept, and the column is
                    // truncated to an int, so 3.0 becomes column 3.
                    PlateCoordinate plateCoordinate = new PlateCoordinate(plateID, plateRow.charAt(0), (int) plateColumn);

                    if (rnaiRecordMap.containsKey(compoundID)) {

                        // Get the GeneGroupSet for the current plate, creating it if needed.
                        if (!geneGroupSetsByGroupID.containsKey(plateCoordinate.getBarcode())) {
                            geneGroupSetsByGroupID.put(plateCoordinate.getBarcode(),
                                    new GeneGroupSet(this, plateCoordinate.getBarcode()));
                        }

                        JSONObject jRNAiRecord = rnaiRecordMap.get(compoundID);
                        GeneGroupSet geneGroupSet = geneGroupSetsByGroupID.get(plateCoordinate.getBarcode());
                        // An empty ID is replaced by "EMPTY", which the type check below turns
                        // into a blank control.
                        if (!ExtString.hasLength(compoundID)) {
                            compoundID = "EMPTY";
                        }
                        Gene primaryGene = new Gene(jRNAiRecord.optInt("primary_gene_id", 0),
                                jRNAiRecord.optString("primary_gene_symbol", null));
                        Set<Gene> otherOnTargetGenes = parseGenes(jRNAiRecord.optString("other", null));
                        SIRNADataRecord siRNA = new SIRNADataRecord(plateCoordinate,
                                jRNAiRecord.getInt("rnai_id"),
                                compoundID,
                                jRNAiRecord.getInt("substance_id"),
                                jRNAiRecord.getString("sequence"),
                                primaryGene, otherOnTargetGenes,
                                jRNAiRecord.optString("vendor", null),
                                poc);
                        geneGroupSet.addGeneGroup(siRNA);
                        // Type rules run in order and later ones win: a primary gene ID of 0 marks
                        // a non-targeting control, "EMPTY" overrides that with blank control, and
                        // any record still UNKNOWN is logged and made a blank control.
                        if (siRNA.getPrimaryGene().getGeneID() == 0L) {
                            siRNA.setSIRNAType(SIRNAType.NONTARGETING_CONTROL);
                        }
                        if (compoundID.equalsIgnoreCase("EMPTY")) {
                            siRNA.setSIRNAType(SIRNAType.BLANK_CONTROL);
                        }
                        if (siRNA.getSIRNAType().equals(SIRNAType.UNKNOWN)) {
                            log("%s", new Object[]{"Warning: Unknown type (" + siRNA + "). Assigning " + SIRNAType.BLANK_CONTROL});
                            siRNA.setSIRNAType(SIRNAType.BLANK_CONTROL);
                        }
                    } else {
                        log("Unable to find RNAi " + compoundID);
                    }
                }
            }

        } catch (Exception ex) {
            // Every failure, including the missing-column IOExceptions above, is only logged; the
            // caller gets whatever groups were built before the failure, possibly none.
            Logger.getLogger(RNAiDataSource.class.getName()).log(Level.SEVERE, null, ex);

        } finally {
            OraSQLManager.closeResources(conn);
        }
        return geneGroupSetsByGroupID;
    }

    public String getExperimentSheetName() {
        return experimentSheetName;
    }

    /**
     * Sends all compound IDs in one call: each is split at "#" into a root_number and lot_number
     * map, the list is written to a BLOB, and the procedure returns a BLOB holding a JSON object
     * whose "results" array has one record per RNAi found.
     */
    private JSONArray getRNAi(Connection conn, Collection<String> compoundIDs) throws SQLException, JSONException {
        // find RNAi records for compound IDs
        String RUN_QUERY = "begin ? := RNAIQUERY.runQuery(?, ?, ?); end;";
        List<Map<String, String>> query = new ArrayList<Map<String, String>>();
        // Each ID has exactly one "#" separator, since readData() only collects values that split
        // into two parts.
        for (String compoundID : compoundIDs) {
            Map<String, String> value = new HashMap<String, String>();

            query.add(value);
            value.put("root_number", compoundID.split("#")[0]);
            value.put("lot_number", compoundID.split("#")[1]);
        }

        OracleCallableStatement cs = (OracleCallableStatement) conn.prepareCall(RUN_QUERY);
        try {
            // Parameter 1 receives the result BLOB; parameters 2 and 3 select the query type and
            // the kind of record returned.
            cs.registerOutParameter(1, OracleTypes.BLOB);
            cs.setString(2, "COMPOUND_IDS");
            cs.setString(3, "RNAI");
            cs.setBlob(4, ExtOracle.createBlob(conn, query));
            cs.execute();


            Blob resultBlob = cs.getBlob(1);

            JSONObject result = ExtOracle.readJSONObjectFromBlob(resultBlob, true);

            return result.getJSONArray("results");
        } finally {
            // The statement is closed even if the call or JSON parsing throws; the connection is
            // left to the caller.
            OraSQLManager.close(cs);
        }
    }

    /**
     * Numbers are turned into text through double concatenation, so 1001 becomes "1001.0"; blank,
     * formula and boolean cells give defaultValue, but a missing cell always gives null.
     */
    private String getCellValue(Cell cell, String defaultValue) {
        if (cell == null) {
            return null;
        }
        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_STRING:
                return cell.getStringCellValue();
            case Cell.CELL_TYPE_NUMERIC:
                return cell.getNumericCellValue() + "";
            default:
                return defaultValue;
        }
    }

    private double getCellNumericValue(Cell cell, double defaultValue) {
        if (cell == null) {
            return Double.NaN;
        }
        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_NUMERIC:
                return cell.getNumericCellValue();
            case Cell.CELL_TYPE_STRING:
                return ExtString.toDouble(cell.getStringCellValue());
            default:
                return defaultValue;
        }
    }
}
