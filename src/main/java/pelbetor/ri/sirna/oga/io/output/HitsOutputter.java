/*
 * After a successful calculation, prints a table of targeting genes whose Stouffer corrected
 * p-value is below the configured hit cutoff. For each gene, the values come from the first siRNA
 * record of its first gene group. Hits are sorted by ascending corrected p-value, printed as
 * fixed-width tab-separated rows, and followed by a count of hits over all targeting genes. The
 * start callback does nothing.
 */
package pelbetor.ri.sirna.oga.io.output;

import pelbetor.ri.sirna.oga.OGAAnalysisBase;
import pelbetor.ri.sirna.oga.OraCalculateThread;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.GeneGroup;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;
import pelbetor.ri.sirna.oga.results.CalculationResults;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.sirna.oga.types.SIRNAType;
import pelbetor.ri.util.ExtArray;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class HitsOutputter extends OGAAnalysisBase implements CalculateListenerIF {

    private PrintWriter writer;

    public HitsOutputter(PrintWriter writer) {
        // A null writer falls back to standard output.
        if (writer == null) {
            writer = new PrintWriter(System.out);
        }
        this.writer = writer;
    }

    @Override
    public void workedCompleted(OraCalculateThread oraCalculateThread, CalculationResults calculationResults, boolean success) {

        // Local holder that pairs a gene with its three Stouffer figures so the hits can be sorted
        // and printed together.
        class GenePValue {

            Gene gene;
            double corrPValue;
            double pValueRank;
            double pValue;

            public GenePValue(Gene gene, double corrPValue, double pValueRank, double pValue) {
                this.gene = gene;
                this.corrPValue = corrPValue;
                this.pValueRank = pValueRank;
                this.pValue = pValue;
            }
        }


        List<GenePValue> geneHits = new ArrayList<GenePValue>();

        // A failed run prints nothing, not even the header row.
        if (!success) {
            return;
        }
        Set<Gene> genes = calculationResults.getSiRNASource().getGenes(SIRNAType.asSet(SIRNAType.TARGETING));
 
        for (Gene gene : genes) {
            List<GeneGroup> geneGroups = calculationResults.getSiRNASource().getGeneGroups(gene);
            // Each targeting gene must have at least one group, and the first group must hold at
            // least one record; otherwise get(0) throws.
            SIRNADataRecord siRNA = geneGroups.get(0).getSIRNADataRecords().get(0);

            double corrPValue = siRNA.getPValue(PValueType.STOUFFER).getCorrectedPValue();
            double pValueRank = siRNA.getPValue(PValueType.STOUFFER).getPValueRank();
            double pValue = siRNA.getPValue(PValueType.STOUFFER).getRawPValue();

            // The comparison is strict: with a cutoff of 0.05, a value of 0.049 is a hit and 0.05
            // is not. A NaN p-value fails the comparison and is left out.
            if (corrPValue < getCalculationOptions().getPValueHitCutoff())
                geneHits.add(new GenePValue(gene, corrPValue, pValueRank, pValue));
        }

        // Sorting ascending puts the smallest corrected p-values, the strongest hits, first.
        List<GenePValue> orderedGeneHits = ExtArray.sort(geneHits, new Comparator() {

            @Override
            public int compare(Object t1, Object t2) {
                GenePValue g1 = (GenePValue) t1;
                GenePValue g2 = (GenePValue) t2;
                return Double.compare(g1.corrPValue, g2.corrPValue);
            }
        });

        writer.printf("%15s\t%15s\t%15s\t%15s\n", "Gene", "Corr p-value", "p-value Rank", "p-value");

        for (GenePValue geneHit : orderedGeneHits) {
            // Each column is 15 characters wide. P-values print in scientific notation with five
            // decimals, and the rank prints with no decimals, so a rank of 3.0 appears as 3.
            writer.printf("%15s\t%15.5e\t%15.0f\t%15.5e\n", geneHit.gene.getGeneSymbol(), geneHit.corrPValue, geneHit.pValueRank, geneHit.pValue);
            writer.flush();
        }

        // Example: 12 hits among 480 targeting genes prints "Total Hits: 12/480", with each number
        // padded to 10 characters.
        writer.printf("Total Hits: %10d/%10d\n", orderedGeneHits.size(), genes.size());
        writer.flush();
    }

    @Override
    public void workedStarted(OraCalculateThread oraCalculateThread) {
    }

    @Override
    public boolean isVerbose() {
        return false;
    }

    @Override
    public void setVerbose(boolean verbose) {
    }
}
