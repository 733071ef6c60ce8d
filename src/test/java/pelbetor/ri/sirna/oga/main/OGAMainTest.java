/*
 * Runs OGAMain.executeOGA end to end from a Properties run file against a StandInDatabase that
 * setUp builds on each test's own temporary directory. Each test then checks what the run leaves
 * behind: the tab-separated reports under out_file_dir, the vendor comparison workbook, or rows in
 * the database tables. runFile supplies the login and output directory that every run needs.
 * genesWithPValues reduces a GeneSummary.tab to sorted symbol=count strings, so a whole gene list
 * compares in one assertEquals. Tests that change data do so with db.update before the run.
 */
package pelbetor.ri.sirna.oga.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import pelbetor.ri.excel.ExcelUtils;
import pelbetor.ri.sirna.oga.StandInDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OGAMain as a user starts it, on the stand-in database with its example data.
 */
class OGAMainTest {
    /**
     * JUnit injects a new directory before each test, and the database and every output folder are
     * built from it, so one test never reads another test's files.
     */
    @TempDir
    Path dir;
    StandInDatabase db;
    Path out;

    @BeforeEach
    void setUp() throws Exception {
        db = new StandInDatabase(dir.toFile());
        out = dir.resolve("out");
        // ActiveDirectoryLookup reads directory.group.<group> as a comma-separated member list, so
        // this makes the login analyst a member of dl-rnai-admin-team. unknownUserIsRefused relies
        // on guest not being listed. The property is JVM-wide and stays set after the test.
        System.setProperty("directory.group.dl-rnai-admin-team", "analyst");
    }

    /**
     * Settings come as key, value pairs applied after the defaults, so a pair can replace a
     * default: runFile("pelbetor_login", " ") leaves the login blank. An odd number of arguments
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    Properties runFile(String... settings) {
        Properties properties = new Properties();
        properties.setProperty("pelbetor_login", "analyst");
        properties.setProperty("out_file_dir", out.toString());
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        return properties;
    }

    /**
     * Gene symbol to siRNA count, for the genes of GeneSummary.tab whose p-value is a number.
     */
    static List<String> genesWithPValues(Path dir) throws Exception {
        // Skips the header row, then keeps rows whose column 3 parses to a number other than NaN;
        // an empty or textual p-value throws NumberFormatException instead of being skipped.
        // Columns 1 and 2 are joined as in "PLK1=3". Plain string sorting puts "KRAS,MYC=2" before
        // "KRAS=3" because ',' sorts before '='.
        return StandInDatabase.readTab(dir, "GeneSummary.tab").stream().skip(1)
                .filter(row -> !Double.isNaN(Double.parseDouble(row[3])))
                .map(row -> row[1] + "=" + row[2]).sorted().collect(Collectors.toList());
    }

    @Test
    void databaseModeWritesTheReportsAndStoresTheMixture() throws Exception {
        new OGAMain().executeOGA(runFile("input_exp_ids", "101"));

        for (String report : new String[]{"GeneSummary.tab", "ReplicateDetails.tab", "PlateReplicateDetails.tab", "IndividualDetails.tab"}) {
            // Each of the four reports must exist in the experiment's folder, and the message
            // argument names the one that is missing when this fails.
            assertTrue(Files.exists(out.resolve("Screen A_Dharmacon").resolve(report)), report);
        }
        // Thirteen entries: every gene with three siRNAs, apart from the two-gene entry KRAS,MYC
        // with two.
        assertEquals(List.of("ACTB=3", "BRCA1=3", "CDK4=3", "EGFR=3", "GAPDH=3", "KIF11=3", "KRAS,MYC=2", "KRAS=3", "MYC=3",
                "PLK1=3", "PTEN=3", "RPL11=3", "TP53=3"), genesWithPValues(out));
        // After the run, GENE_MIXTURES holds exactly these two GENE_ID rows for the mixture.
        assertEquals(List.of("3845", "4609"), db.query("SELECT GENE_ID FROM GENE_MIXTURES ORDER BY GENE_ID"));
        // the wells of the control columns leave the calculation; RPL11 is excluded by its symbol
        List<String[]> wells = StandInDatabase.readTab(out, "IndividualDetails.tab");
        // The -1 removes the header row, leaving 80 well rows.
        assertEquals(2 * 40, wells.size() - 1);
        // Column 5 is matched against the symbol and column 9 holds the status; distinct must
        // leave the single value EXCLUDED, so every RPL11 row is excluded, not just some.
        assertEquals(List.of("EXCLUDED"), wells.stream().filter(row -> row[5].equals("RPL11")).map(row -> row[9]).distinct().collect(Collectors.toList()));
        // Each well must be in row A or B and in a column from 3 to 22 (the regex alternatives
        // 3-9, 10-19 and 20-22), which is 2 x 20 = 40 positions. A1 or A23 would fail the match.
        assertTrue(wells.stream().skip(1).allMatch(row -> row[1].matches("[AB]([3-9]|1[0-9]|2[0-2])")));
        // Every well of compound 41003#1 carries the same column-6 text, which distinct collapses
        // to one entry.
        assertEquals(List.of("HRAS [3265]"), wells.stream().filter(row -> row[2].equals("41003#1")).map(row -> row[6]).distinct().collect(Collectors.toList()));
    }

    @Test
    void maskedCompoundsLeaveTheCalculation() throws Exception {
        // PLK1 falls from the 3 of the database-mode run to 1 only if both IDs take effect, and
        // the second ID follows a space after the comma.
        new OGAMain().executeOGA(runFile("input_exp_ids", "101", "masked_compound_ids", "41007#1, 41008#1"));

        assertTrue(genesWithPValues(out).contains("PLK1=1"));
        // Masked wells are gone from IndividualDetails.tab altogether, not kept with a status the
        // way RPL11's wells are.
        assertFalse(StandInDatabase.readTab(out, "IndividualDetails.tab").stream().anyMatch(row -> row[2].equals("41007#1")));
    }

    @Test
    void debugCacheIsReadOnTheSecondRun() throws Exception {
        Path debug = dir.resolve("debug");
        new OGAMain().executeOGA(runFile("input_exp_ids", "101", "debug_file_dir", debug.toString()));
        assertEquals(Set.of("101.bin", "101_mixtures.bin", "101_mixturecomponents.bin"),
                Files.list(debug).map(p -> p.getFileName().toString()).collect(Collectors.toSet()));

        // With the experiment's wells deleted, the second run can only get its data from the three
        // cache files.
        db.update("DELETE FROM EXPERIMENT_RESULTS WHERE EXPERIMENT_ID = 101");
        // A new output folder, so the check below cannot read the first run's GeneSummary.tab.
        out = dir.resolve("out2");
        new OGAMain().executeOGA(runFile("input_exp_ids", "101", "debug_file_dir", debug.toString()));
        // The same 13 genes as the run straight from the database.
        assertEquals(13, genesWithPValues(out).size());
    }

    @Test
    void vendorComparisonWritesTheWorkbook() throws Exception {
        // a 21-base siRNA of one vendor whose opposite strand the other vendor lists
        db.update("UPDATE RNAI SET SEQUENCE = 'UGUUGCACCUAGCCAAGUUUU' WHERE RNAI_ID = 1008");
        // Dropping the trailing UU of 1008's sequence leaves UGUUGCACCUAGCCAAGUU. Reversed and
        // complemented (A with U, G with C), that is AACUUGGCUAGGUGCAACA, the sequence set here
        // for 2008.
        db.update("UPDATE RNAI SET SEQUENCE = 'AACUUGGCUAGGUGCAACA' WHERE RNAI_ID = 2008");
        new OGAMain().executeOGA(runFile("input_exp_ids", "101,102", "vendor_comparison", "y"));
        // a rerun replaces the sheet; the masking holds for both vendors
        new OGAMain().executeOGA(runFile("input_exp_ids", "101,102", "vendor_comparison", "y", "masked_compound_ids", "42009#1"));

        // The comparison workbook is written directly into out_file_dir, not into an experiment
        // folder.
        Workbook wb = ExcelUtils.readWorkbook(out.resolve("vendor_oga.xlsx").toFile());
        assertEquals(1, wb.getNumberOfSheets());
        Sheet sheet = wb.getSheet("Screen A");
        // Row 0 carries the vendor names and row 1 the column headings, so gene rows start at row
        // 2.
        assertEquals("GENE_ID", ExcelUtils.getCellStringValue(sheet.getRow(1), 0));
        // Vendor blocks sit three columns apart: Dharmacon's count is in column 2, Qiagen's in 5,
        // and column 8 holds the third count read below.
        assertEquals(List.of("Dharmacon", "RNAi Count", "Qiagen", "RNAi Count"), List.of(ExcelUtils.getCellStringValue(sheet.getRow(0), 2),
                ExcelUtils.getCellStringValue(sheet.getRow(1), 2), ExcelUtils.getCellStringValue(sheet.getRow(0), 5), ExcelUtils.getCellStringValue(sheet.getRow(1), 5)));
        // twelve genes in both experiments (each with one identical siRNA, PLK1 with two), the mixture in one
        assertEquals(2 + 13, sheet.getLastRowNum() + 1);
        assertEquals(List.of("3", "2", "2"), List.of(ExcelUtils.getCellStringValue(findRow(sheet, "PLK1"), 2),
                ExcelUtils.getCellStringValue(findRow(sheet, "PLK1"), 5), ExcelUtils.getCellStringValue(findRow(sheet, "PLK1"), 8)));
        // The mixture is in only one experiment, so its column-8 cell reads as an empty string.
        assertEquals("", ExcelUtils.getCellStringValue(findRow(sheet, "KRAS,MYC"), 8));
    }

    /**
     * Scans every row, heading rows included, and returns the first whose column 1 equals the
     * symbol. An absent gene throws AssertionError carrying the symbol, so the test fails with
     * that name rather than a NullPointerException later.
     */
    static Row findRow(Sheet sheet, String gene) {
        for (Row row : sheet) {
            if (gene.equals(ExcelUtils.getCellStringValue(row, 1))) {
                return row;
            }
        }
        throw new AssertionError(gene);
    }

    @Test
    void excelModeReadsTheWorkbook() throws Exception {
        File excel = dir.resolve("screen.xlsx").toFile();
        try (Workbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Screen");
            String[] headers = {"Plate", "Row", "Column", "Compound", "POC", "RefSet", "Repeat"};
            Row header = sheet.createRow(0);
            for (int c = 0; c < headers.length; c++) {
                header.createCell(c).setCellValue(headers[c]);
            }
            // the mixture's wells, whose reagent has no sequence, come first
            for (String well : db.query("SELECT e.BARCODE, e.WELLROW, e.WELLCOLUMN, r.ROOT_NUMBER || '#' || r.LOT_NUMBER, e.POC,"
                    + " CASE WHEN r.PRIMARY_GENE_ID IN (2597, 60) THEN 'Y' ELSE 'N' END FROM EXPERIMENT_RESULTS e JOIN RNAI r ON r.RNAI_ID = e.RNAI_ID"
                    + " WHERE e.EXPERIMENT_ID = 101 ORDER BY r.SEQUENCE NULLS FIRST")) {
                // db.query gives each row as its columns joined by '|', and the split takes them
                // apart. The '|' is escaped because split takes a regular expression. The query
                // builds the root#lot compound ID and marks the reference-set reagents with Y.
                String[] values = well.split("\\|");
                Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                row.createCell(0).setCellValue(values[0]);
                row.createCell(1).setCellValue(values[1]);
                row.createCell(2).setCellValue(Double.parseDouble(values[2]));
                row.createCell(3).setCellValue(values[3]);
                row.createCell(4).setCellValue(Double.parseDouble(values[4]));
                row.createCell(5).setCellValue(values[5]);
                // The Repeat column G gets the same POC again, so the POC columns E and G describe
                // two experiments with identical values.
                row.createCell(6).setCellValue(Double.parseDouble(values[4]));
            }
            // a compound ID typed as a number matches no reagent
            Row numeric = sheet.createRow(sheet.getLastRowNum() + 1);
            numeric.createCell(0).setCellValue("P101-1");
            numeric.createCell(1).setCellValue("C");
            numeric.createCell(2).setCellValue(1);
            // The ID goes into a numeric cell without the #lot part the other rows carry. Its
            // well, C1, lies outside the rows A and B counted below.
            numeric.createCell(3).setCellValue(41001);
            numeric.createCell(4).setCellValue(50);
            try (FileOutputStream stream = new FileOutputStream(excel)) {
                wb.write(stream);
            }
        }
        // Only Excel.File and column letters are given, with no input_exp_ids, so the wells come
        // from the workbook. POC takes the list "E, G".
        new OGAMain().executeOGA(runFile("Excel.File", excel.getPath(), "Excel.Column.PLATEID", "A", "Excel.Column.PLATEROW", "B",
                "Excel.Column.PLATECOLUMN", "C", "Excel.Column.COMPOUNDID", "D", "Excel.Column.POC", "E, G", "Excel.Column.REFERENCESET", "F"));

        // Reports go under out/screen/Screen, that is, the workbook's file name without .xlsx and
        // then the sheet name. The list is the database-mode list without KRAS,MYC.
        assertEquals(List.of("ACTB=3", "BRCA1=3", "CDK4=3", "EGFR=3", "GAPDH=3", "KIF11=3", "KRAS=3", "MYC=3",
                "PLK1=3", "PTEN=3", "RPL11=3", "TP53=3"), genesWithPValues(out.resolve("screen").resolve("Screen")));
        // each POC column of the list is an experiment of its own
        try (Stream<Path> files = Files.walk(out)) {
            assertEquals(2, files.filter(p -> p.endsWith("GeneSummary.tab")).count());
        }
        // every well of the calculation's columns, the mixture's included, reaches the reports
        List<String[]> wells = StandInDatabase.readTab(out, "IndividualDetails.tab");
        // The same 80 well rows as in database mode.
        assertEquals(2 * 40, wells.size() - 1);
        assertEquals(2, wells.stream().filter(row -> row[2].equals("41900#1")).count());
        // the reference set of six members (GAPDH and ACTB) keeps them all in: plate and full censor
        assertEquals(List.of("NORMAL|NORMAL"), wells.stream()
                .filter(row -> row[5].equals("GAPDH") || row[5].equals("ACTB")).map(row -> row[20] + "|" + row[30]).distinct().collect(Collectors.toList()));
    }

    @Test
    void saveStoresOneAnalysisThatASecondSaveReplaces() throws Exception {
        new OGAMain().executeOGA(runFile("input_exp_ids", "101", "save", "true"));
        // A second identical save, which must replace the rows of the first.
        new OGAMain().executeOGA(runFile("input_exp_ids", "101", "save", "true"));

        List<String> analyses = db.query("SELECT ANALYSIS_ID FROM ANALYSIS WHERE EXPERIMENT_ID = 101");
        assertEquals(1, analyses.size());
        String id = analyses.get(0);
        // Counts for the surviving analysis only: 140 ANALYSIS_RESULTS rows, 80
        // ANALYSIS_IND_RESULTS rows (as many as the wells of IndividualDetails.tab) and one
        // operation log mentioning Saving Analysis Results. The three subqueries come back from
        // DUAL as one '|'-joined row.
        assertEquals(List.of("140|80|1"), db.query("SELECT (SELECT COUNT(*) FROM ANALYSIS_RESULTS WHERE ANALYSIS_ID = " + id + "),"
                + " (SELECT COUNT(*) FROM ANALYSIS_IND_RESULTS WHERE ANALYSIS_ID = " + id + "),"
                + " (SELECT COUNT(*) FROM OPERATION_LOGS WHERE REFERENCE_ID = " + id + " AND LOG_DATA LIKE '%Saving Analysis Results%') FROM DUAL"));
    }

    @Test
    void debugModeRollsTheSaveBack() throws Exception {
        new OGAMain().executeOGA(runFile("input_exp_ids", "101", "save", "true", "debug_mode", "true"));
        // With save and debug_mode both set, no ANALYSIS or OPERATION_LOGS row of any experiment
        // remains, since neither count is filtered.
        assertEquals(List.of("0|0"), db.query("SELECT (SELECT COUNT(*) FROM ANALYSIS), (SELECT COUNT(*) FROM OPERATION_LOGS) FROM DUAL"));
    }

    @Test
    void failuresWriteNothing() throws Exception {
        // without targeting wells the calculation fails: no reports, no saved analysis
        db.update("INSERT INTO EXPERIMENTS (EXPERIMENT_ID, EXPERIMENT_NAME) VALUES (103, 'Screen B:Dharmacon')");
        // The only well of experiment 103 is A1, outside the columns 3 to 22 that the reports of
        // experiment 101 hold.
        db.update("INSERT INTO EXPERIMENT_RESULTS VALUES (103, 'P103-1', 'A', 1, 1037, 102.4)");
        new OGAMain().executeOGA(runFile("input_exp_ids", "103", "save", "true"));
        assertFalse(Files.exists(out.resolve("Screen B_Dharmacon")));
        // Nothing is saved for 103 even though save is true.
        assertEquals(List.of("0"), db.query("SELECT COUNT(*) FROM ANALYSIS"));

        // a failing experiment lookup stops the run
        db.update("ALTER TABLE EXPERIMENTS RENAME TO EXPERIMENTS_GONE");
        assertThrows(SQLException.class, () -> new OGAMain().executeOGA(runFile("input_exp_ids", "101")));
    }

    @Test
    void unknownUserIsRefused() throws Exception {
        // ActiveDirectoryLookup returns null for a login that is blank after trimming, and the run
        // then stops with the message checked below.
        Properties properties = runFile("input_exp_ids", "101", "pelbetor_login", " ");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new OGAMain().executeOGA(properties));
        assertEquals("Unable to retrieve user", e.getMessage());
        // The refusal comes before anything is written: out_file_dir is not even created.
        assertFalse(Files.exists(out));

        // only members of the admin group save
        Properties guest = runFile("input_exp_ids", "101", "pelbetor_login", "guest", "save", "true");
        assertThrows(IllegalArgumentException.class, () -> new OGAMain().executeOGA(guest));
        // The refused run leaves no ANALYSIS row.
        assertEquals(List.of("0"), db.query("SELECT COUNT(*) FROM ANALYSIS"));
    }
}
