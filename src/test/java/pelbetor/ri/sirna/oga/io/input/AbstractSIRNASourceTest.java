/*
 * Builds a ShRNASource on an eight-line file with three exclusion resolvers and checks how
 * readData splits records into non-calculating ones and those that feed the calculation, each with
 * its type.
 */
package pelbetor.ri.sirna.oga.io.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.exclude.CompoundMasking;
import pelbetor.ri.sirna.oga.exclude.ExcludedByWell;
import pelbetor.ri.sirna.oga.exclude.ExcludedSiRNAResolverByRoot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How a source types its records and sets aside those that take no part in the calculation.
 */
class AbstractSIRNASourceTest {
    @TempDir
    Path dir;

    @Test
    void recordsAreTypedByGeneAndResolvers() throws Exception {
        // the synthetic columns 1 and 2 are control wells; 3 is masked, 4 excluded and masked, 5 excluded
        Path file = Files.write(dir.resolve("screen.txt"), List.of("1 A 11 x 10", "2 B 0 x 20", "3 C 13 x 30", "4 D 14 x 40",
                "5 E 15 x 50", "6 F 16 x 60", "7 G 0 x 70", "8 G 0 x 80"));
        CalculationOptions options = new CalculationOptions();
        ShRNASource source = new ShRNASource(file.toFile(), options);
        source.addRNAiExclusionResolver(new ExcludedByWell(Set.of(1, 2), options));
        source.addRNAiExclusionResolver(new CompoundMasking(Set.of("1#1", "3#1", "4#1")));
        ExcludedSiRNAResolverByRoot byRoot = new ExcludedSiRNAResolverByRoot(options);
        byRoot.addExcludedRootsNumber(4);
        byRoot.addExcludedRootsNumber(5);
        source.addRNAiExclusionResolver(byRoot);

        // Reading twice into new experiments checks that a second readData starts over rather than
        // adding to the first result.
        for (int run = 0; run < 2; run++) {
            Experiment experiment = new Experiment(run, "screen");
            source.readData(experiment);

            assertEquals("{1=BLANK_CONTROL, 2=BLANK_CONTROL, 3=REMOVED, 4=REMOVED}", types(source.getNonCalculatingSiRNAs()));
            assertEquals("{5=EXCLUDED, 6=TARGETING, 7=NONTARGETING_CONTROL, 8=NONTARGETING_CONTROL}", types(source.getSIRNAs()));
            int records = 0;
            // Iterating the experiment visits only the calculating records, hence four.
            for (SIRNADataRecord siRNA : experiment) {
                records++;
            }
            assertEquals(4, records);
            assertEquals(4, source.getReplicateManager().getReplicateSets().size());
        }
    }

    static String types(Iterable<SIRNADataRecord> siRNAs) {
        Map<Integer, String> types = new TreeMap<Integer, String>();
        for (SIRNADataRecord siRNA : siRNAs) {
            // TreeMap orders entries by id, so the string comparison does not depend on iteration
            // order.
            types.put(siRNA.getSiRNAID(), siRNA.getSIRNAType().toString());
        }
        return types.toString();
    }
}
