/*
 * Scores a gene's mean POC on a scale fixed by two reference means. The upper bound is the mean
 * POC of the experiment's NORMAL-flagged siRNAs, and the lower bound is the mean POC of a control
 * gene set. calculateRelativePOC picks the bound pair by relativePOCType and maps the gene's mean
 * linearly, so the upper bound scores 0 and the lower bound scores -100. Every mean is read from
 * the experiment's siRNA records and cached in this object, so repeated calls reuse it.
 */
package pelbetor.ri.sirna.oga.alg;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.OGAAnalysisBase;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.SpecialGenes;
import pelbetor.ri.sirna.oga.stat.Stats;
import pelbetor.ri.sirna.oga.types.CensorFlagType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math.util.ResizableDoubleArray;

public class CalculateRelativePOC extends OGAAnalysisBase
{

    /**
     * Lower-bound gene set for the FLEXIPLATE2010 bounds.
     */
    private Set<Gene> lbFlexiPlate_2010GeneSet = new HashSet<Gene>();
    private Set<Gene> lbEssential;
    /**
     * Cache of mean POC keyed by gene set. Lookups use Set equality, so a new set holding the same
     * genes finds an existing entry.
     */
    private Map<Set<Gene>, Double> pocAvgForGenes;

    /**
     * NaN marks the reference mean as not yet computed.
     */
    private double refSetAvgPOC;

    private Experiment experiment;

    private RelativePOCType relativePOCType;

    static public enum RelativePOCType
    {
        FLEXIPLATE2010, FLEXIPLATE, V3
    }

    public CalculateRelativePOC(Experiment experiment, CalculationOptions calculationOptions)
    {
        super(calculationOptions);
        lbFlexiPlate_2010GeneSet.add(SpecialGenes.PLRG1);
        lbFlexiPlate_2010GeneSet.add(SpecialGenes.RBM8A);

        lbEssential = new HashSet<Gene>();
        lbEssential.add(SpecialGenes.PLK1);
        lbEssential.add(SpecialGenes.POLR2A);
        lbEssential.add(SpecialGenes.IK);
        lbEssential.add(SpecialGenes.PSMB3);
        lbEssential.add(SpecialGenes.KIF11);
        lbEssential.add(SpecialGenes.COPB2);
        lbEssential.add(SpecialGenes.KPNB1);

        this.experiment = experiment;
        this.refSetAvgPOC = Double.NaN;
        this.pocAvgForGenes = new HashMap<Set<Gene>, Double>();
        // Only the constructor assigns this field in this class, so the lbEssential bounds are the
        // ones used here.
        this.relativePOCType = RelativePOCType.FLEXIPLATE;
    }

    public Experiment getExperiment()
    {
        return experiment;
    }

    public double calculateRelativePOC(Gene gene)
    {

        double[] upperLowerBounds = null;
        switch (relativePOCType)
        {
        case FLEXIPLATE2010:
            upperLowerBounds = getBoundsForRelativePOC_V1();
            break;
        case FLEXIPLATE:
            upperLowerBounds = getBoundsForRelativePOC_V2();
            break;
        case V3:
            upperLowerBounds = getBoundsForRelativePOC_V3();
            break;
        default:
            return 0.;
        }
        double ub = upperLowerBounds[0];
        double lb = upperLowerBounds[1];
        // Example: ub 100, lb 20 and a gene mean of 60 give -100*(40/80) = -50. A mean above ub
        // scores above 0 and a mean below lb scores below -100. If ub equals lb, the double
        // division yields infinity or NaN.
        double postc = 0 - 100. * (ub - getAvgPOC(gene)) / (ub - lb);
        return postc;
    }

    private double[] getBoundsForRelativePOC_V1()
    {

        double ub = getRefSetAvgPOC();
        double lb = getAvgPOC(lbFlexiPlate_2010GeneSet);
        return new double[]
        { ub, lb };
    }

    private double[] getBoundsForRelativePOC_V2()
    {

        double ub = getRefSetAvgPOC();
        double lb = getAvgPOC(lbEssential);
        return new double[]
        { ub, lb };
    }

    private double[] getBoundsForRelativePOC_V3()
    {

        double ub = getRefSetAvgPOC();
        double lb = getAvgPOC(SpecialGenes.RPSA);
        return new double[]
        { ub, lb };
    }

    private double getRefSetAvgPOC()
    {

        // Computed on the first call and then reused for the life of this object, so later changes
        // to the experiment's flags are not picked up.
        if (Double.isNaN(refSetAvgPOC))
        {
            Set<SIRNADataRecord> refsetSiRNASet = experiment.getSiRNAs(CensorFlagType.NORMAL); // Default should be NORMAL
            ResizableDoubleArray pocs = new ResizableDoubleArray(refsetSiRNASet.size());
            for (SIRNADataRecord siRNA : refsetSiRNASet)
            {
                pocs.addElement(siRNA.getPOC());
            }
            refSetAvgPOC = Stats.mean(pocs);
        }
        return refSetAvgPOC;
    }

    private double getAvgPOC(Gene gene)
    {
        // A fresh singleton set per call still hits the cache, because the map compares sets by
        // content.
        Set geneSet = new HashSet<Gene>();
        geneSet.add(gene);
        return getAvgPOC(geneSet);
    }

    private double getAvgPOC(Set<Gene> genes)
    {
        if (!pocAvgForGenes.containsKey(genes))
        {
            Set<SIRNADataRecord> siRNAGeneSet = experiment.getSiRNAs(genes);
            ResizableDoubleArray pocs = new ResizableDoubleArray();
            for (SIRNADataRecord siRNA : siRNAGeneSet)
            {
                pocs.addElement(siRNA.getPOC());
            }
            double avg = Stats.mean(pocs);
            pocAvgForGenes.put(genes, avg);
        }
        return pocAvgForGenes.get(genes);
    }

}
