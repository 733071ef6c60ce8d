/*
 * Runs ShRNACalculator.calculate on an example file copied into a temporary directory, with a
 * toxics list, then checks the censor counts kept as result attributes and the workbook written
 * beside the input.
 */
package pelbetor.ri.sirna.oga.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import pelbetor.ri.excel.ExcelUtils;
import pelbetor.ri.ldap.ActiveDirectoryLookup;
import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.results.CalculationResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ShRNACalculator on the example input beside the tests, called as main calls it.
 */
class ShRNACalculatorTest {
    @TempDir
    Path dir;

    @Test
    void writesTheWorkbookWithoutTheListedRoots() throws Exception {
        // Copying the input means the workbook, written to the input's parent folder, lands in the
        // temp directory rather than among the test resources.
        File input = Files.copy(Path.of(getClass().getResource("/shrna/example.txt").toURI()), dir.resolve("example.txt")).toFile();
        File toxics = new File(getClass().getResource("/shrna/toxics.txt").toURI());
        ShRNACalculator calculator = new ShRNACalculator(new CalculationOptions(), new ActiveDirectoryLookup().lookup("analyst"));
        // The CalculationResult is fetched under the input file's name.
        CalculationResult result = calculator.calculate(new Experiment(0, input.getName()), "Final.11N", input, toxics, input.getParentFile())
                .getCalculationResult("example.txt");

        // the full censor flags of the 40 targeting shRNAs (RPL11 and the toxic roots, KIF11, are excluded)
        int flagged = 0;
        for (String flag : new String[]{"NORMAL", "TOXIC", "GROWTH_PROMOTER"}) {
            // Attributes are named OGA2. plus the flag; a flag no shRNA received has no attribute
            // and counts as 0.
            Integer count = (Integer) result.getAttribute("OGA2." + flag);
            flagged += count == null ? 0 : count;
        }
        assertEquals(40, flagged);
        assertEquals(12, result.getGeneSummaries().size());

        File workbook = Files.list(dir).filter(p -> p.toString().endsWith(".xls")).findFirst().orElseThrow().toFile();
        Workbook wb = ExcelUtils.readWorkbook(workbook);
        assertEquals(List.of("example.txt", "example.txt summary"), List.of(wb.getSheetName(0), wb.getSheetName(1)));
        Map<String, String> types = new TreeMap<String, String>();
        for (Row row : wb.getSheetAt(0)) {
            // merge keeps one type per gene when all its rows agree and joins differing types with
            // commas, so "EXCLUDED" means every row of that gene was excluded.
            types.merge(ExcelUtils.getCellStringValue(row, 7), ExcelUtils.getCellStringValue(row, 11), (a, b) -> a.equals(b) ? a : a + "," + b);
        }
        assertEquals("EXCLUDED", types.get("KIF11"));
        assertEquals("EXCLUDED", types.get("RPL11"));
        assertEquals("TARGETING", types.get("PLK1"));
        Sheet summary = wb.getSheetAt(1);
        // getLastRowNum is zero-based, so 12 means the last row is the thirteenth, one more than
        // the 12 gene summaries.
        assertEquals(12, summary.getLastRowNum());
    }
}
