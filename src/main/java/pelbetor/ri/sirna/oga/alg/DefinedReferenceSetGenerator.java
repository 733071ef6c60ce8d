/*
 * Builds a reference set from an explicit list of compound IDs rather than from p-value cutoffs.
 * Replicate sets holding a listed ID are flagged NORMAL. Every other set is flagged
 * GROWTH_PROMOTER or TOXIC by comparing its corrected p-value with the lowest corrected p-value
 * among the listed sets. Members must be added with addReferenceSetMember before a generate call,
 * and one p-value type (plate or full) drives both passes.
 */
package pelbetor.ri.sirna.oga.alg;

import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;

import java.util.Collection;
import java.util.HashSet;

public class DefinedReferenceSetGenerator implements ReferenceSetGeneratorIF
{
    /**
     * Held in a HashSet, so adding the same ID twice has no effect.
     */
    private Collection<String> referenceSetMembers;

    public DefinedReferenceSetGenerator()
    {
        referenceSetMembers = new HashSet<String>();
    }

    public Collection<String> getReferenceSetMembers()
    {
        return referenceSetMembers;
    }

    public void addReferenceSetMember(String referenceSetMember)
    {
        referenceSetMembers.add(referenceSetMember);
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

        // NaN means no listed set has been seen yet. The first match replaces it, because Math.min
        // with a NaN argument returns NaN.
        double minPvalue = Double.NaN;
        // Find the lowest corrected p-value among the reference set members
        for (Replicates replicates : replicateSets)
        {
            for(String compoundID : referenceSetMembers) {
              if(replicates.containsCompoundID(compoundID)) {
                double pValue = replicates.getFirstSIRNADataRecord().getPValue(pValueType).getCorrectedPValue();
                if (Double.isNaN(minPvalue)) minPvalue = pValue;
                minPvalue = Math.min(minPvalue, pValue);
              }  
            }
        }
        
        for (Replicates replicates : replicateSets)
        {
            // A set holding any listed member ends NORMAL, as the loop stops there; a set holding
            // none gets the same flag for every member.
            for(String compoundID : referenceSetMembers) {
              if(replicates.containsCompoundID(compoundID)) {
                replicates.setFlag(type, CensorFlagType.NORMAL);
                break;
              } else {
                // If no set holds a listed ID, minPvalue stays NaN, this comparison is false and
                // the set becomes TOXIC. With an empty member list the inner loop never runs and
                // no flags are set.
                double pValue = replicates.getFirstSIRNADataRecord().getPValue(pValueType).getCorrectedPValue();
                if(pValue <= minPvalue) {
                  replicates.setFlag(type, CensorFlagType.GROWTH_PROMOTER);
                } else {
                  replicates.setFlag(type, CensorFlagType.TOXIC);
                }
              }
            }
        }
    }
}
