/*
 * Flags each replicate set at plate or full level as NORMAL, TOXIC or GROWTH_PROMOTER from the
 * p-values of its first siRNA record. generateReferenceSet first resets every set to NORMAL. It
 * then flags sets whose forward or reverse monotonized corrected p-value is below cutoff, while
 * each class stays below maximumCensored of the total. Finally it tops up a class that ended short
 * by flagging the sets with the lowest raw p-values. Results are written into the Replicates
 * objects rather than returned.
 */
package pelbetor.ri.sirna.oga.alg;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.util.ExtArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Represents an algorithm that generates a reference set of sirna.
 */
class StandardReferenceSetGenerator implements ReferenceSetGeneratorIF
{
    /**
     * Used twice: as the p-value threshold, and as the fraction of the larger class count that
     * sets minimumCensored.
     */
    private double cutoff;
    /**
     * Share of all sets each class may reach. The check runs before the increment, so with 10 sets
     * at most 4 become TOXIC (0/10 through 3/10 pass).
     */
    private double maximumCensored;

    
    public StandardReferenceSetGenerator()
    {
        // These could be pulled in in some state file or from the UI.
        cutoff = 0.5;
        maximumCensored = 0.4;
    }

    public void generatePlateReferenceSet(Collection<Replicates> replicateSets)
    {
        generateReferenceSet(replicateSets, LevelType.PLATE);
    }

    public void generateFullReferenceSet(Collection<Replicates> replicateSets)
    {
        generateReferenceSet(replicateSets, LevelType.FULL);
    }

    private void generateReferenceSet(Collection<Replicates> replicateSets, LevelType type)
    {
        PValueType pValueType = (type.equals(LevelType.FULL) ? PValueType.OGA_FULL : PValueType.OGA_PLATE);
        PValueType pValueRevType = (type.equals(LevelType.FULL) ? PValueType.OGA_REV_FULL : PValueType.OGA_REV_PLATE);

        // Held as a double so the share checks divide in floating point. An empty collection never
        // reaches a division, since the loop does not run.
        double plateTotal = replicateSets.size();
        double toxicsCount = 0;
        double growthPromotersCount = 0;
        // Reset first so a set flagged by an earlier call does not keep its flag.
        for (Replicates replicates : replicateSets)
            replicates.setFlag(type, CensorFlagType.NORMAL);// All normals untill the criterea are met
        for (Replicates replicates : replicateSets)
        {
            SIRNADataRecord siRNA = replicates.getFirstSIRNADataRecord();

            double monCorrPValue = siRNA.getPValue(pValueType).getMonotonizedCorrectedPValue();
            double monCorrPValueRev = siRNA.getPValue(pValueRevType).getMonotonizedCorrectedPValue();

            // Once the cap is reached, which sets got flagged depends on the collection's
            // iteration order.
            if (monCorrPValue < cutoff && toxicsCount/ plateTotal <  maximumCensored)
            {
                replicates.setFlag(type, CensorFlagType.TOXIC);
                ++toxicsCount;
            }

            // This check runs after the toxic one, so a set passing both ends GROWTH_PROMOTER
            // while still counting toward toxicsCount.
            if (monCorrPValueRev < cutoff && growthPromotersCount/ plateTotal < maximumCensored)
            {
                replicates.setFlag(type, CensorFlagType.GROWTH_PROMOTER);
                ++growthPromotersCount;
            }
        }
        // Example: 10 sets ending with 4 toxic and 1 growth promoter give (int)(0.5*4) = 2, so
        // growth promoters are topped up to the 2 sets with the lowest reverse raw p-values. With
        // an empty collection both counts stay 0 and neither top-up runs.
        int minimumCensored = (int)(cutoff * Math.max(toxicsCount, growthPromotersCount));
 
        if (toxicsCount < minimumCensored)
        {
            // The comparator ranks lower raw p-values first. The first minimumCensored entries of
            // the returned list are flagged TOXIC whatever they held before, GROWTH_PROMOTER
            // included.
            List<Replicates> orderedReplicated = ExtArray.sort(new ArrayList<Replicates>(replicateSets), new Comparator() {
                public int compare(Object t1, Object t2)
                {
                    Replicates replicates1 = (Replicates)t1;
                    Replicates replicates2 = (Replicates)t2;

                    SIRNADataRecord siRNA1 = replicates1.getFirstSIRNADataRecord();
                    SIRNADataRecord siRNA2 = replicates2.getFirstSIRNADataRecord();

                    double rawPValue1 = siRNA1.getPValue(pValueType).getRawPValue();
                    double rawPValue2 = siRNA2.getPValue(pValueType).getRawPValue();

                    return Double.compare(rawPValue1, rawPValue2);
                }
            });
            // Math.min keeps the index inside the list.
            for (int i = 0; i < Math.min(minimumCensored, orderedReplicated.size()); ++i)
            {
                orderedReplicated.get(i).setFlag(type, CensorFlagType.TOXIC);
            }
        }

        if (growthPromotersCount < minimumCensored)
        {
            // Same top-up for growth promoters, ranked by the reverse p-value type. It runs after
            // the toxic top-up, so it can overwrite TOXIC flags set there.
            List<Replicates> orderedReplicated = ExtArray.sort(new ArrayList<Replicates>(replicateSets), new Comparator() {
                public int compare(Object t1, Object t2)
                {
                    Replicates replicates1 = (Replicates)t1;
                    Replicates replicates2 = (Replicates)t2;

                    SIRNADataRecord siRNA1 = replicates1.getFirstSIRNADataRecord();
                    SIRNADataRecord siRNA2 = replicates2.getFirstSIRNADataRecord();

                    double rawPValueRev1 = siRNA1.getPValue(pValueRevType).getRawPValue();
                    double rawPValueRev2 = siRNA2.getPValue(pValueRevType).getRawPValue();

                    return Double.compare(rawPValueRev1, rawPValueRev2);
                }
            });
            for (int i = 0; i < Math.min(minimumCensored, orderedReplicated.size()); ++i)
            {
                orderedReplicated.get(i).setFlag(type, CensorFlagType.GROWTH_PROMOTER);
            }
        }
    }

    /**
     * Same pass as generateReferenceSet except for two differences. It does not reset flags to
     * NORMAL first, so unmatched sets keep whatever flag they had. Its top-ups rank by monotonized
     * corrected p-values instead of raw ones.
     */
    private void generateReferenceSet_OLD(Collection<Replicates> replicateSets, LevelType type)
    {
        PValueType pValueType = (type.equals(LevelType.FULL) ? PValueType.OGA_FULL : PValueType.OGA_PLATE);
        PValueType pValueRevType = (type.equals(LevelType.FULL) ? PValueType.OGA_REV_FULL : PValueType.OGA_REV_PLATE);

        double totalReplicates = replicateSets.size();
        double toxicCount = 0;
        double gpCount = 0;
        for (Replicates replicates : replicateSets)
        {
            SIRNADataRecord siRNA = replicates.getFirstSIRNADataRecord();

            double pValue = siRNA.getPValue(pValueType).getMonotonizedCorrectedPValue();
            double pValueRev = siRNA.getPValue(pValueRevType).getMonotonizedCorrectedPValue();

            if (pValue < cutoff && toxicCount / totalReplicates < maximumCensored)
            {
                replicates.setFlag(type, CensorFlagType.TOXIC);
                ++toxicCount;
            }

            if (pValueRev < cutoff && gpCount / totalReplicates < maximumCensored)
            {
                replicates.setFlag(type, CensorFlagType.GROWTH_PROMOTER);
                ++gpCount;
            }
        }
        int minimumCensored = (int)(cutoff * Math.max(toxicCount, gpCount));

        if (toxicCount < minimumCensored)
        {
            List<Replicates> orderedReplicated = ExtArray.sort(new ArrayList<Replicates>(replicateSets), new Comparator() {
                public int compare(Object t1, Object t2)
                {
                    Replicates replicates1 = (Replicates)t1;
                    Replicates replicates2 = (Replicates)t2;

                    SIRNADataRecord siRNA1 = replicates1.getFirstSIRNADataRecord();
                    SIRNADataRecord siRNA2 = replicates2.getFirstSIRNADataRecord();

                    double pValue1 = siRNA1.getPValue(pValueType).getMonotonizedCorrectedPValue();
                    double pValue2 = siRNA2.getPValue(pValueType).getMonotonizedCorrectedPValue();

                    return Double.compare(pValue1, pValue2);
                }
            });
            for (int i = 0; i < Math.min(minimumCensored, orderedReplicated.size()); ++i)
            {
                orderedReplicated.get(i).setFlag(type, CensorFlagType.TOXIC);
            }
        }

        if (gpCount < minimumCensored)
        {
            List<Replicates> orderedReplicated = ExtArray.sort(new ArrayList<Replicates>(replicateSets), new Comparator() {
                public int compare(Object t1, Object t2)
                {
                    Replicates replicates1 = (Replicates)t1;
                    Replicates replicates2 = (Replicates)t2;

                    SIRNADataRecord siRNA1 = replicates1.getFirstSIRNADataRecord();
                    SIRNADataRecord siRNA2 = replicates2.getFirstSIRNADataRecord();

                    double pValueRev1 = siRNA1.getPValue(pValueRevType).getMonotonizedCorrectedPValue();
                    double pValueRev2 = siRNA2.getPValue(pValueRevType).getMonotonizedCorrectedPValue();

                    return Double.compare(pValueRev1, pValueRev2);
                }
            });
            for (int i = 0; i < Math.min(minimumCensored, orderedReplicated.size()); ++i)
            {
                orderedReplicated.get(i).setFlag(type, CensorFlagType.GROWTH_PROMOTER);
            }
        }
    }

    /**
     * Delegates to generateReferenceSet, so it behaves like generatePlateReferenceSet.
     */
    public void generatePlateReferenceSet_OLD(Collection<Replicates> replicateSets)
    {
        generateReferenceSet(replicateSets, LevelType.PLATE);
    }

    /**
     * Delegates to generateReferenceSet, so it behaves like generateFullReferenceSet.
     */
    public void generateFullReferenceSet_OLD(Collection<Replicates> replicateSets)
    {
        generateReferenceSet(replicateSets, LevelType.FULL);
    }
}
