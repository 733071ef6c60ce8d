package pelbetor.ri.sirna.oga.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import pelbetor.ri.excel.ExcelUtils;
import pelbetor.ri.sirna.oga.StandInDatabase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
    @TempDir
    Path dir;
    StandInDatabase db;

    @BeforeEach
    void setUp() throws Exception {
        db = new StandInDatabase(dir.toFile());
    }

    void run(String... args) throws Exception {
        List<String> all = new ArrayList<String>(List.of("-e", "101", "-o", dir.toString(), "-q"));
        all.addAll(List.of(args));
        OrigMain.main(all.toArray(new String[0]));
    }

    List<String> counts() throws Exception {
        return db.query("SELECT (SELECT COUNT(*) FROM PVALUE_RESULTS WHERE EXPERIMENT_ID = 101 AND PVALUE_VS_NON IS NOT NULL),"
                + " (SELECT COUNT(*) FROM OGA_ANALYSIS_RESULTS WHERE EXPERIMENT_ID = 101 AND PVALUE IS NOT NULL),"
                + " (SELECT COUNT(*) FROM ANALYSIS_RESULTS r JOIN ANALYSIS a ON a.ANALYSIS_ID = r.ANALYSIS_ID WHERE a.EXPERIMENT_ID = 101),"
                + " (SELECT COUNT(*) FROM ANALYSIS_IND_RESULTS r JOIN ANALYSIS a ON a.ANALYSIS_ID = r.ANALYSIS_ID WHERE a.EXPERIMENT_ID = 101),"
                + " (SELECT GENE_COUNT FROM SIRNA_EXPERIMENTS WHERE EXPERIMENT_ID = 101),"
                + " (SELECT GENE_COUNT || '/' || RNAI_COUNT FROM EXPERIMENTS WHERE EXPERIMENT_ID = 101) FROM DUAL");
    }

    @Test
    void databaseOutputsWriteTheirRows() throws Exception {
        run("-r", "Oracle", "OracleOGA", "RNAi");
        // 14 genes (12, the mixture and the non-targeting controls) in 88 wells of 40 reagents,
        // 76 wells targeting
        assertEquals(List.of("14|76|140|88|14|14/40"), counts());
    }

    @Test
    void skipCommitLeavesNothing() throws Exception {
        run("-r", "Oracle", "OracleOGA", "RNAi", "-s");
        assertEquals(List.of("0|0|0|0|null|/"), counts());
    }

    @Test
    void excelOutputShowsTheExpectationExclusion() throws Exception {
        run("-x", "expectation", "-r", "Excel");

        Path file = Files.list(dir).filter(p -> p.toString().endsWith(".xlsx")).findFirst().orElseThrow();
        Workbook wb = ExcelUtils.readWorkbook(file.toFile());
        assertEquals(List.of("Screen A Dharmacon summary", "Screen A Dharmacon", "Analysis Details"),
                List.of(wb.getSheetName(0), wb.getSheetName(1), wb.getSheetName(2)));
        Sheet analysis = wb.getSheetAt(1);
        List<String> types = new ArrayList<String>();
        for (Row row : analysis) {
            if ("41013".equals(ExcelUtils.getCellStringValue(row, 3)) || "41014".equals(ExcelUtils.getCellStringValue(row, 3))) {
                types.add(ExcelUtils.getCellStringValue(row, 3) + "=" + ExcelUtils.getCellStringValue(row, 11));
            }
        }
        assertEquals(List.of("41013=EXCLUDED", "41014=TARGETING", "41013=EXCLUDED", "41014=TARGETING"), types);
    }

    @Test
    void printHitsPrintsTheHitsTable() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            run("-r", "PrintHits");
        } finally {
            System.setOut(stdout);
        }
        String table = printed.toString();
        assertTrue(table.matches("(?s)\\s+Gene\\t\\s+Corr p-value.*\\n\\s+PLK1\\t.*Total Hits:\\s+3/\\s+13\\n"), table);
    }
}
