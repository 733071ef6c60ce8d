/*
 * Runs OrigMain.main end to end against a StandInDatabase rebuilt in each test's temporary
 * directory, then checks the result tables, the workbook, the tab reports and the printed hits.
 * Every test but the first goes through run, which prefixes experiment 101, the output directory
 * and -q. counts puts six figures into one row, so a single string compares the whole database
 * outcome.
 */
package pelbetor.ri.sirna.oga.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import pelbetor.ri.excel.ExcelUtils;
import pelbetor.ri.sirna.oga.StandInDatabase;
import pelbetor.ri.sirna.oga.main.OGAMain;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OrigMain as a user starts it, on the stand-in database with its example data.
 */
class OrigMainTest {
    /**
     * JUnit gives each test its own directory and setUp builds a new database inside it, so tests
     * share no rows.
     */
    @TempDir
    Path dir;
    StandInDatabase db;

    @BeforeEach
    void setUp() throws Exception {
        db = new StandInDatabase(dir.toFile());
    }

    void run(String... args) throws Exception {
        // Copied into an ArrayList because List.of is immutable; each test adds only the options
        // it changes.
        List<String> all = new ArrayList<String>(List.of("-e", "101", "-o", dir.toString(), "-q"));
        all.addAll(List.of(args));
        OrigMain.main(all.toArray(new String[0]));
    }

    List<String> counts() throws Exception {
        // Each subquery returns one value against DUAL; GENE_COUNT || '/' || RNAI_COUNT gives "/"
        // when both are null, which skipCommitLeavesNothing expects.
        return db.query("SELECT (SELECT COUNT(*) FROM PVALUE_RESULTS WHERE EXPERIMENT_ID = 101 AND PVALUE_VS_NON IS NOT NULL),"
                + " (SELECT COUNT(*) FROM OGA_ANALYSIS_RESULTS WHERE EXPERIMENT_ID = 101 AND PVALUE IS NOT NULL),"
                + " (SELECT COUNT(*) FROM ANALYSIS_RESULTS r JOIN ANALYSIS a ON a.ANALYSIS_ID = r.ANALYSIS_ID WHERE a.EXPERIMENT_ID = 101),"
                + " (SELECT COUNT(*) FROM ANALYSIS_IND_RESULTS r JOIN ANALYSIS a ON a.ANALYSIS_ID = r.ANALYSIS_ID WHERE a.EXPERIMENT_ID = 101),"
                + " (SELECT GENE_COUNT FROM SIRNA_EXPERIMENTS WHERE EXPERIMENT_ID = 101),"
                + " (SELECT GENE_COUNT || '/' || RNAI_COUNT FROM EXPERIMENTS WHERE EXPERIMENT_ID = 101) FROM DUAL");
    }

    @Test
    void databaseOutputsWriteTheirRows() throws Exception {
        // a list that holds a range, as the help text shows
        OrigMain.main(new String[]{"-e", "1,101-102", "-o", dir.toString(), "-q", "-r", "Oracle", "OracleOGA", "RNAi"});
        // 14 genes (12, the mixture and the non-targeting controls) in 88 wells of 40 reagents,
        // 76 wells targeting
        assertEquals(List.of("14|76|140|88|14|14/40"), counts());
        // Experiment 102 appears only inside the range 101-102, so a nonzero gene count shows the
        // range was expanded.
        assertEquals(List.of("1"), db.query("SELECT COUNT(*) FROM SIRNA_EXPERIMENTS WHERE EXPERIMENT_ID = 102 AND GENE_COUNT > 0"));
    }

    @Test
    void skipCommitLeavesNothing() throws Exception {
        // -s skips the commit, so every count is zero and the experiment gene count stays null.
        run("-r", "Oracle", "OracleOGA", "RNAi", "-s");
        assertEquals(List.of("0|0|0|0|null|/"), counts());
    }

    @Test
    void excelOutputShowsTheExpectationExclusion() throws Exception {
        run("-x", "expectation", "-r", "Excel");

        // Files.list scans only the top level of the temp directory, where the workbook is
        // written.
        Path file = Files.list(dir).filter(p -> p.toString().endsWith(".xlsx")).findFirst().orElseThrow();
        Workbook wb = ExcelUtils.readWorkbook(file.toFile());
        assertEquals(List.of("Screen A Dharmacon summary", "Screen A Dharmacon", "Analysis Details"),
                List.of(wb.getSheetName(0), wb.getSheetName(1), wb.getSheetName(2)));
        Sheet analysis = wb.getSheetAt(1);
        List<String> types = new ArrayList<String>();
        List<Double> fullOGAs = new ArrayList<Double>();
        int fullOGA = 0;
        // Scans header row 0 from the left until a cell reads FULL OGA.
        while (!"FULL OGA".equals(ExcelUtils.getCellStringValue(analysis.getRow(0), fullOGA))) {
            fullOGA++;
        }
        for (Row row : analysis) {
            // Records the column 11 type of rows whose column 3 reads 41013 or 41014; each appears
            // once per plate, giving four entries.
            if ("41013".equals(ExcelUtils.getCellStringValue(row, 3)) || "41014".equals(ExcelUtils.getCellStringValue(row, 3))) {
                types.add(ExcelUtils.getCellStringValue(row, 3) + "=" + ExcelUtils.getCellStringValue(row, 11));
            }
            if ("TP53".equals(ExcelUtils.getCellStringValue(row, 7)) && "TARGETING".equals(ExcelUtils.getCellStringValue(row, 11))) {
                fullOGAs.add(row.getCell(fullOGA).getNumericCellValue());
            }
        }
        assertEquals(List.of("41013=EXCLUDED", "41014=TARGETING", "41013=EXCLUDED", "41014=TARGETING"), types);
        // the other siRNAs of the gene keep a full OGA, in both plates
        assertEquals(4, fullOGAs.size());
        // The message argument prints the whole list when the check fails.
        assertTrue(fullOGAs.stream().noneMatch(oga -> oga.isNaN()), fullOGAs.toString());

        // an expectation that cannot be read stops the run before any output
        Files.delete(file);
        // Renaming the table breaks the lookup behind -x expectation; the first workbook was
        // deleted above, so the check sees only what this second run writes.
        db.update("ALTER TABLE SHRNA RENAME TO SHRNA_GONE");
        run("-x", "expectation", "-r", "Excel");
        assertTrue(Files.list(dir).noneMatch(p -> p.toString().endsWith(".xlsx")));
    }

    @Test
    void outputsShowTheValuesOfTheTabReports() throws Exception {
        Path tab = dir.resolve("tab");
        Properties runFile = new Properties();
        runFile.setProperty("pelbetor_login", "analyst");
        runFile.setProperty("input_exp_ids", "101");
        runFile.setProperty("out_file_dir", tab.toString());
        // The first run writes the tab reports into the tab subfolder, and later checks use them
        // as the reference values.
        new OGAMain().executeOGA(runFile);
        // flags of an earlier run are cleared
        db.update("UPDATE POC SET OGA_FLAG = 'TOXIC' WHERE EXPERIMENT_ID = 101");
        // The second run, through OrigMain, must reproduce the tab values in the database and the
        // workbook.
        run("-x", "genesymbol", "well", "-p", "yes", "--relativePOC", "-r", "Oracle", "OracleOGA", "Excel");

        Map<String, String[]> wells = new HashMap<String, String[]>();
        // subList(1, 81) skips the header and takes 80 rows; the key joins the first two columns,
        // matching BARCODE || ':' || PLATE_ROW || PLATE_COL below.
        for (String[] row : StandInDatabase.readTab(tab, "IndividualDetails.tab").subList(1, 81)) {
            wells.put(row[0] + ":" + row[1], row);
        }
        List<String> rows = db.query("SELECT BARCODE || ':' || PLATE_ROW || PLATE_COL, PLATE_OGA, PLATE_OGA_CENSOR, FULL_OGA,"
                + " FULL_OGA_CENSOR, CPVALUE FROM OGA_ANALYSIS_RESULTS");
        assertEquals(70, rows.size());
        for (String row : rows) {
            String[] saved = row.split("\\|");
            String[] well = wells.get(saved[0]);
            // Tab columns 15, 20, 25, 30 and 34 pair with the five saved columns; number()
            // rewrites saved figures in Double.toString form, e.g. "1.50" becomes "1.5", so they
            // match the tab text.
            assertEquals(List.of(well[15], well[20], well[25], well[30], well[34]),
                    List.of(number(saved[1]), saved[2], number(saved[3]), saved[4], number(saved[5])), saved[0]);
        }
        List<String> flags = db.query("SELECT BARCODE || ':' || WELL, OGA_FLAG FROM POC WHERE EXPERIMENT_ID = 101 AND OGA_FLAG IS NOT NULL");
        // the 74 wells of the targeting and non-targeting reagents, and 8 control wells sharing one of them
        assertEquals(74 + 8, flags.size());
        for (String row : flags) {
            String[] flag = row.split("\\|");
            // Control wells that have no tab row are counted above but not compared.
            if (wells.containsKey(flag[0])) {
                assertEquals(wells.get(flag[0])[30], flag[1], flag[0]);
            }
        }

        Sheet analysis = ExcelUtils.readWorkbook(Files.list(dir).filter(p -> p.toString().endsWith(".xlsx")).findFirst().orElseThrow().toFile())
                .getSheet("Screen A Dharmacon");
        for (Row row : analysis) {
            // Row 0 is the header; workbook columns 0 to 2 build the same barcode:well key as the
            // tab rows.
            if (row.getRowNum() > 0 && "TARGETING".equals(ExcelUtils.getCellStringValue(row, 11))) {
                String[] well = wells.get(ExcelUtils.getCellStringValue(row, 0) + ":" + ExcelUtils.getCellStringValue(row, 1) + ExcelUtils.getCellStringValue(row, 2));
                // Appending "" turns the double into text so number() can normalise it like the
                // database values.
                assertEquals(List.of(well[15], well[20], well[30]), List.of(number(row.getCell(15).getNumericCellValue() + ""),
                        ExcelUtils.getCellStringValue(row, 19), ExcelUtils.getCellStringValue(row, 27)));
            }
        }

        // relative POC: 0 at the mean POC of the full reference set, -100 at that of PLK1 and KIF11
        double referenceSet = meanPOC(wells, row -> row[30].equals("NORMAL"));
        // Column 5 of a tab row is matched against gene symbols and column 10 is the POC meanPOC
        // averages.
        double lowerBound = meanPOC(wells, row -> row[5].equals("PLK1") || row[5].equals("KIF11"));
        List<String> relativePOCs = db.query("SELECT GENE_SYMBOL, RELATIVE_POC FROM PVALUE_RESULTS WHERE EXPERIMENT_ID = 101");
        assertEquals(14, relativePOCs.size());
        for (String row : relativePOCs) {
            String[] gene = row.split("\\|");
            // Example: a reference mean of 100, a lower bound of 20 and a gene mean of 60 give
            // -100 * 40 / 80 = -50.
            double expected = -100.0 * (referenceSet - meanPOC(wells, well -> well[5].equals(gene[0]))) / (referenceSet - lowerBound);
            assertEquals(expected, Double.parseDouble(gene[1]), 1e-9, gene[0]);
        }
    }

    static String number(String text) {
        return Double.toString(Double.parseDouble(text));
    }

    static double meanPOC(Map<String, String[]> wells, Predicate<String[]> which) {
        // getAsDouble throws when no well matches, so each gene in PVALUE_RESULTS must have tab
        // rows.
        return wells.values().stream().filter(which).mapToDouble(row -> Double.parseDouble(row[10])).average().getAsDouble();
    }

    @Test
    void printHitsPrintsTheHitsTable() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            run("-r", "PrintHits");
        } finally {
            // Restoring in finally keeps a failing run from leaving later tests printing into the
            // buffer.
            System.setOut(stdout);
        }
        String table = printed.toString();
        // (?s) lets .* cross line breaks; the text must open with the header, contain a PLK1 row
        // and end with a total of 3 hits out of 13.
        assertTrue(table.matches("(?s)\\s+Gene\\t\\s+Corr p-value.*\\n\\s+PLK1\\t.*Total Hits:\\s+3/\\s+13\\n"), table);
    }
}
