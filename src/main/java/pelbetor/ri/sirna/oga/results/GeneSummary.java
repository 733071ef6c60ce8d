/*
 * Carries one gene's siRNA count together with its down-hit and up-hit p-value objects. getPValue
 * returns the down-hit value, and toString formats that value's raw p-value, rank and corrected
 * p-value.
 */
package pelbetor.ri.sirna.oga.results;

import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.pvalue.PValueIF;

public class GeneSummary {
    private Gene gene;
    private int siRNACount;
    private PValueIF downHitPValue, upHitPValue;
    private double pValue;
    private int pValueRank;
    private double PValueCorr;

    public GeneSummary(Gene gene, int siRNACount, PValueIF downHitPValue, PValueIF upHitPValue) {
        this.gene = gene;
        this.siRNACount = siRNACount;
        this.downHitPValue = downHitPValue;
        this.upHitPValue = upHitPValue;

    }

    public PValueIF getPValue() { return downHitPValue; }
    public PValueIF getUpHitPValue() { return upHitPValue; }

    public Gene getGene() {
        return gene;
    }

    public int getSiRNACount() {
        return siRNACount;
    }

    /**
     * Reports only the down-hit p-value, so the up-hit value does not appear in this text.
     */
    public String toString() {
        return gene + " pV: " + getPValue().getRawPValue() + " Rank: " + getPValue().getPValueRank()
                + " pVcorr: " + getPValue().getCorrectedPValue() + " n: " + getSiRNACount();
    }
}
