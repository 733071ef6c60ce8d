/*
 * Declares what a screen-data source offers the OGA calculation: iteration over its GeneGroupSets,
 * lookups of records and gene groups by gene or group id, rank counts per LevelType, gene
 * summaries, replicate and exclusion handling, and readData(Experiment) to fill it.
 */
package pelbetor.ri.sirna.oga.io.input;

import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.GeneGroup;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.exclude.ExcludedSiRNAResolverIF;
import pelbetor.ri.sirna.oga.replicates.ReplicateManager;
import pelbetor.ri.sirna.oga.results.GeneSummary;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.SIRNAType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This interface represents gene group hierarchy data structures that can be used in the OGA algorithm
 */
public interface SIRNASourceIF extends Iterable<GeneGroupSet> {

    /**
     * ShRNASource answers false here.
     */
    boolean includeUpHitCalculations();

    Set<SIRNADataRecord> getSiRNAs(Gene gene);
    
    GeneGroupSet getGeneGroupSet(String algGroupID);

    List<GeneGroup> getGeneGroups(Gene gene);

    Set<Gene> getGenes(Set<SIRNAType> siRNATypesToInclude);

    /**
     * Stores the count per LevelType that getRankCount later returns.
     */
    void setRankCount(LevelType type, int count);

    int  getRankCount(LevelType type);

    Set<SIRNADataRecord> getNonCalculatingSiRNAs();

    @Override
    Iterator<GeneGroupSet> iterator();

    Set<GeneSummary> getGeneSummaries();

    Set<SIRNADataRecord> getSIRNAs();

    ReplicateManager getReplicateManager();

    Experiment getExperiment();

    boolean isSiRNAExcludedFromPlateNormalization(SIRNADataRecord siRNA);

    void readData(Experiment experiment) throws IOException, SQLException;
    
    /**
     * Adds a resolver for excluded siRNAs and returns an ExcludedSiRNAResolverIF.
     */
    ExcludedSiRNAResolverIF addRNAiExclusionResolver(ExcludedSiRNAResolverIF rnaiResolver);

    /**
     * ShRNASource overrides this to always return false.
     */
    boolean isPlateBased();
    void setIsPlateBased(boolean isPlateBased);

    Set<Gene> getGenes();
}
