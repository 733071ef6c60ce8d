package pelbetor.ri.sirna.oga.alg;

import pelbetor.ri.sirna.oga.replicates.Replicates;

import java.util.Collection;

/**
 * Represents an algorithm that generates a reference set of sirna.
 */
public interface ReferenceSetGeneratorIF
{
    /**
     * Generates a reference SiRNA set based on plate level pvalues and assigns the CensorFlagTypes to the SiRna's.
     * 
     * @param replicateSets a collection of ("trellis") replicate sets of siRNA.
     */
    public void generatePlateReferenceSet(Collection<Replicates> replicateSets);

    /**
     * Generates a reference SiRNA set based on full level pvalues and assigns the CensorFlagTypes to the SiRna's.
     * 
     * @param replicateSets a collection of ("trellis") replicate sets of siRNA.
     */
    public void generateFullReferenceSet(Collection<Replicates> replicateSets);
}
