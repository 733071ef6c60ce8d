/*
 * Prints the calculation's targeting genes as a tab-separated table sorted by ascending corrected
 * Stouffer p-value, followed by a hit count. When a worker reports success, workedCompleted
 * collects each gene's corrected p-value, rank and raw p-value into local holder objects, counts
 * hits against the configured cutoff, sorts the holders and writes them row by row. Both
 * constructors wrap their target in a PrintWriter and fall back to System.out when given null.
 */
package pelbetor.ri.sirna.oga.io.output;

import pelbetor.ri.sirna.oga.CalculationOptions;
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

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * This class is used to print corrected p-values to PrintWriter
 */
public class StreamOutputter extends OGAAnalysisBase implements CalculateListenerIF {


    /**
     * Destination for the table. It is flushed after each row and after the totals, but never
     * closed here.
     */
    private PrintWriter writer;


    public StreamOutputter(OutputStream out, CalculationOptions calculationOptions) {
        super(calculationOptions);
        if (out == null)
            writer = new PrintWriter(System.out);
        else
            writer = new PrintWriter(out);
    }

    public StreamOutputter(Writer writer, CalculationOptions calculationOptions) {
        super(calculationOptions);
        if (writer == null)
            this.writer = new PrintWriter(System.out);
        else
            this.writer = new PrintWriter(writer);
    }

    public void workedCompleted(OraCalculateThread oraCalculateThread, CalculationResults calculationResults, boolean success) {
        int hitCount = 0;
        // Local holder pairing a gene with the three values printed for it, so the list can be
        // sorted by corrected p-value.
        class GenePValue {
            Gene gene;
            double corrPValue;
            double pValueRank;
            double pValue ;

            public GenePValue(Gene gene, double corrPValue, double pValueRank, double pValue) {
                this.gene = gene;
                this.corrPValue = corrPValue;
                this.pValueRank = pValueRank;
                this.pValue = pValue;
            }
        }

        List<GenePValue> genePValues = new ArrayList<GenePValue>();

        if (!success) {
            return;
        }
        // Only targeting genes are listed; controls and excluded RNAi are left out of both the
        // table and the total.
        final Set<Gene> genes = calculationResults.getSiRNASource().getGenes(SIRNAType.asSet(SIRNAType.TARGETING));
        for (Gene gene : genes) {
            List<GeneGroup> geneGroups = calculationResults.getSiRNASource().getGeneGroups(gene);
            // Values come from the first record of the gene's first gene group, so each gene needs
            // at least one group with one record.
            final SIRNADataRecord siRNA = geneGroups.get(0).getSIRNADataRecords().get(0);
            // This uses getCorrectedPValue, unlike the database outputter, which stores the
            // monotonized corrected value.
            double corrPValue = siRNA.getPValue(PValueType.STOUFFER).getCorrectedPValue();
            double pValueRank = siRNA.getPValue(PValueType.STOUFFER).getPValueRank();
            double pValue = siRNA.getPValue(PValueType.STOUFFER).getRawPValue();
            genePValues.add(new GenePValue(gene,corrPValue,pValueRank,pValue));
            // The cutoff is inclusive: with a cutoff of 0.05, a corrected p-value of exactly 0.05
            // counts as a hit.
            if (corrPValue <= getCalculationOptions().getPValueHitCutoff()) hitCount++;
        }
        List<GenePValue> orderedGeneHits = ExtArray.sort(genePValues, new Comparator() {
            public int compare(Object t1, Object t2) {
                GenePValue g1 = (GenePValue) t1;
                GenePValue g2 = (GenePValue) t2;
                // Ascending order, so the strongest hits print first; Double.compare places NaN
                // after every number.
                return Double.compare(g1.corrPValue,g2.corrPValue);
            }
        });
        writer.printf("%15s\t%15s\t%15s\t%15s\n","Gene","Corr p-value","p-value Rank","p-value");
        for (GenePValue geneHit : orderedGeneHits) {
            // The rank is cast to int to fit the %d column, which truncates any fractional part,
            // e.g. 3.9 prints as 3.
            writer.printf("%15s\t%15.5e\t%15d\t%15.5e\n",
                    geneHit.gene.getGeneSymbol(), geneHit.corrPValue,(int) geneHit.pValueRank,geneHit.pValue );
            writer.flush();
        }

        // Prints hits over all targeting genes, e.g. "Total Hits: 12/200" with each number padded
        // to ten characters.
        writer.printf("Total Hits: %10d/%10d\n",hitCount,genes.size());
        writer.flush();

    }

    public void workedStarted(OraCalculateThread oraCalculateThread) {

    }

    public boolean isVerbose() {
        // Always false; setVerbose has no effect.
        return false;  
    }

    public void setVerbose(boolean b) {
        
    }
}
