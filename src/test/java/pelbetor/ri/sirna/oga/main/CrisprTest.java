/*
 * Runs OGAMain.crispr() on a generated six-gene input at its fixed file location, then reads
 * GeneSummary.tab from the fixed output location and checks the guide count per gene and which
 * gene heads the ranking.
 */
package pelbetor.ri.sirna.oga.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import pelbetor.ri.sirna.oga.StandInDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * OGAMain.crispr(), whose input and output paths are fixed: it runs in the working directory.
 */
class CrisprTest {
    /**
     * crispr() takes no arguments, so the test must write to and clean up these exact paths.
     */
    static final File INPUT = new File("C:\\Temp\\KBM7-Max10Ratio.txt");
    static final File OUTPUT = new File("C:\\Temp\\KBM7-Max10Ratio-out.txt");

    @AfterEach
    void removeFiles() throws Exception {
        Files.deleteIfExists(INPUT.toPath());
        if (OUTPUT.exists()) {
            // Reverse order deletes files before the folders that hold them.
            Files.walk(OUTPUT.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    void crisprWritesTheTabReports() throws Exception {
        List<String> lines = new ArrayList<String>(List.of("guide\tgene\tgene_id\tsequence\tvalue"));
        String[] genes = {"MYC", "KRAS", "TP53", "EGFR", "GAPDH", "ACTB"};
        for (int g = 0; g < genes.length; g++) {
            for (int k = 1; k <= 4; k++) {
                // Example: MYC (g=0) with k=1 gives 0.2 + 0.03 * 5 = 0.35; the modulo keeps the
                // step between 0 and 0.3, so MYC stays below every other gene's 1.0 base.
                double ratio = (g == 0 ? 0.2 : 1.0) + 0.03 * ((g * 7 + k * 5) % 11);
                lines.add(genes[g] + "_" + k + "\t" + genes[g] + "\t" + (100 + g) + "\tACGTACGTACGTACGTAC" + g + k + "\t" + ratio);
            }
        }
        // An NA row has no gene, so it must not appear in the summary.
        lines.add("empty_1\tNA\tNA\tACGT\tNA");
        Files.write(INPUT.toPath(), lines);

        new OGAMain().crispr();

        List<String[]> summary = StandInDatabase.readTab(OUTPUT.toPath(), "GeneSummary.tab");
        assertEquals(List.of("ACTB=4", "EGFR=4", "GAPDH=4", "KRAS=4", "MYC=4", "TP53=4"),
                summary.stream().skip(1).map(row -> row[1] + "=" + row[2]).sorted().collect(Collectors.toList()));
        // The row whose column 4 reads 1.0 must be MYC, the only gene with low ratios.
        assertEquals("MYC", summary.stream().skip(1).filter(row -> row[4].equals("1.0")).findFirst().orElseThrow()[1]);
    }
}
