package pelbetor.ri.sirna.oga.io.input;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.OGAAnalysisBase;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.GeneGroup;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.exclude.ExcludedSiRNAResolverIF;
import pelbetor.ri.sirna.oga.exclude.ExclusionType;
import pelbetor.ri.sirna.oga.replicates.ReplicateManager;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.results.GeneSummary;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.sirna.oga.types.SIRNAType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The gene group hierarchy of one experiment. Subclasses read the records, one GeneGroupSet per
 * plate barcode; this class types them, sets the records that take no part in the calculation
 * aside and groups the rest into replicate sets.
 */
public abstract class AbstractSIRNASource extends OGAAnalysisBase implements SIRNASourceIF {

    /**
     * The types that take part in the calculation; records of any other type are set aside.
     */
    private static final Set<SIRNAType> CALCULATING_TYPES = SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED);
    /**
     * A gene in "SYMBOL [ID]" form, as Gene.toString writes it.
     */
    private static final Pattern GENE_PATTERN = Pattern.compile("([^,\\[]*)\\[(\\d+)\\]");

    /**
     * Order does not matter: every resolver is asked and their exclusions are unioned.
     */
    private List<ExcludedSiRNAResolverIF> exclusionResolvers = new ArrayList<ExcludedSiRNAResolverIF>();
    private boolean plateBased = true;
    private Experiment experiment;
    /**
     * Keyed by group ID; insertion order fixes the order of iteration and of every set built from
     * it.
     */
    private Map<String, GeneGroupSet> geneGroupSets = new LinkedHashMap<String, GeneGroupSet>();
    private Set<SIRNADataRecord> nonCalculatingSiRNAs = new LinkedHashSet<SIRNADataRecord>();
    /**
     * Filled by setRankCount and cleared by each readData.
     */
    private Map<LevelType, Integer> rankCounts = new EnumMap<LevelType, Integer>(LevelType.class);
    private ReplicateManager replicateManager;

    protected AbstractSIRNASource(CalculationOptions calculationOptions) {
        super(calculationOptions);
    }

    /**
     * Reads the records of getExperiment(), one GeneGroupSet per plate barcode.
     */
    protected abstract Map<String, GeneGroupSet> readData() throws SQLException, IOException;

    /**
     * Every call starts over: earlier records, rank counts and the replicate manager are dropped.
     */
    public void readData(Experiment experiment) throws IOException, SQLException {
        // Set before reading, since subclasses read getExperiment() inside readData().
        this.experiment = experiment;
        nonCalculatingSiRNAs = new LinkedHashSet<SIRNADataRecord>();
        rankCounts.clear();
        // Until this method ends there is no manager, so getGenes(Set) and getGeneSummaries must
        // not be called during the read.
        replicateManager = null;
        geneGroupSets = readData();

        // Per plate: type every record first, because the purge goes by type; then set the
        // non-calculating records aside and drop groups left empty.
        for (GeneGroupSet geneGroupSet : this) {
            for (SIRNADataRecord siRNA : geneGroupSet.getSIRNAs()) {
                setType(siRNA);
            }
            for (GeneGroup geneGroup : geneGroupSet) {
                nonCalculatingSiRNAs.addAll(geneGroup.purgeRecordsExcluding(CALCULATING_TYPES));
            }
            geneGroupSet.purgeEmptyGeneGroups();
        }
        // Only the records that remain join the experiment, each once, since getSIRNAs is a set.
        for (SIRNADataRecord siRNA : getSIRNAs()) {
            experiment.addSiRNA(siRNA);
        }
        // Built last: the manager takes its snapshot of the records once.
        replicateManager = new ReplicateManager(getCalculationOptions().getReplicateRuleType(), this);
    }

    /**
     * Gene ID 0 marks a non-targeting control. Then the resolvers decide: a blank control or a
     * masked record takes no part in the calculation, an excluded one does as EXCLUDED.
     */
    private void setType(SIRNADataRecord siRNA) {
        // Only a record still targeting becomes a control; the resolvers below may change the type
        // again.
        if (siRNA.isTargeting() && siRNA.getPrimaryGene().getGeneID() == 0L) {
            siRNA.setSIRNAType(SIRNAType.NONTARGETING_CONTROL);
        }
        Set<ExclusionType> exclusions = EnumSet.noneOf(ExclusionType.class);
        // The resolvers see the type after the gene ID check.
        for (ExcludedSiRNAResolverIF resolver : exclusionResolvers) {
            exclusions.addAll(resolver.getExclusions(siRNA));
        }
        // Blank control wins over masked, masked over excluded; with no exclusion the type stays.
        if (exclusions.contains(ExclusionType.BLANK_CONTROL)) {
            siRNA.setSIRNAType(SIRNAType.BLANK_CONTROL);
        } else if (exclusions.contains(ExclusionType.MASKED)) {
            siRNA.setSIRNAType(SIRNAType.REMOVED);
        } else if (exclusions.contains(ExclusionType.EXCLUDED)) {
            siRNA.setSIRNAType(SIRNAType.EXCLUDED);
        }
    }

    /**
     * Reads genes written as "SYMBOL [ID]", separated by commas; null or blank text gives an
     * empty set.
     */
    protected Set<Gene> parseGenes(String genes) {
        Set<Gene> geneSet = new LinkedHashSet<Gene>();
        if (genes != null) {
            // Each match is one gene; text not in "SYMBOL [ID]" form is skipped without error, so
            // "ABC" alone gives nothing.
            Matcher matcher = GENE_PATTERN.matcher(genes);
            while (matcher.find()) {
                // The symbol is the text since the last comma: "ABC [12], [7]" gives gene 12 "ABC"
                // and gene 7 with no symbol. An ID too long for a long throws
                // NumberFormatException.
                String symbol = matcher.group(1).trim();
                geneSet.add(new Gene(Long.parseLong(matcher.group(2)), symbol.isEmpty() ? null : symbol));
            }
        }
        return geneSet;
    }

    /**
     * The next value of an Oracle sequence.
     */
    protected int getNextSeqVal(Connection conn, String sequence) throws SQLException {
        // DUAL yields one row, so the first row holds the value; both resources close on return.
        try (Statement stmt = conn.createStatement(); ResultSet rset = stmt.executeQuery("SELECT " + sequence + ".NEXTVAL FROM DUAL")) {
            rset.next();
            return rset.getInt(1);
        }
    }

    /**
     * Returned so the caller can configure it in one expression; resolvers act only in readData,
     * so a later one applies from the next read.
     */
    public ExcludedSiRNAResolverIF addRNAiExclusionResolver(ExcludedSiRNAResolverIF rnaiResolver) {
        exclusionResolvers.add(rnaiResolver);
        return rnaiResolver;
    }

    public Experiment getExperiment() {
        return experiment;
    }

    public Iterator<GeneGroupSet> iterator() {
        return geneGroupSets.values().iterator();
    }

    /**
     * Keys are the group IDs the subclass gives; CrispRSource uses the file name.
     */
    public GeneGroupSet getGeneGroupSet(String algGroupID) {
        return geneGroupSets.get(algGroupID);
    }

    /**
     * Built anew on each call, in plate order; a record met twice is kept once.
     */
    public Set<SIRNADataRecord> getSIRNAs() {
        Set<SIRNADataRecord> siRNAs = new LinkedHashSet<SIRNADataRecord>();
        for (GeneGroupSet geneGroupSet : this) {
            siRNAs.addAll(geneGroupSet.getSIRNAs());
        }
        return siRNAs;
    }

    /**
     * At most one group per plate, from the plates that hold the gene.
     */
    public List<GeneGroup> getGeneGroups(Gene gene) {
        List<GeneGroup> geneGroups = new ArrayList<GeneGroup>();
        for (GeneGroupSet geneGroupSet : this) {
            GeneGroup geneGroup = geneGroupSet.getGeneGroups().get(gene);
            if (geneGroup != null) {
                geneGroups.add(geneGroup);
            }
        }
        return geneGroups;
    }

    public Set<SIRNADataRecord> getSiRNAs(Gene gene) {
        Set<SIRNADataRecord> siRNAs = new LinkedHashSet<SIRNADataRecord>();
        for (GeneGroup geneGroup : getGeneGroups(gene)) {
            siRNAs.addAll(geneGroup.getSIRNADataRecords());
        }
        return siRNAs;
    }

    public Set<Gene> getGenes() {
        Set<Gene> genes = new LinkedHashSet<Gene>();
        for (GeneGroupSet geneGroupSet : this) {
            genes.addAll(geneGroupSet.getGeneGroups().keySet());
        }
        return genes;
    }

    /**
     * The primary genes having a replicate set whose records are all of the given types.
     */
    public Set<Gene> getGenes(Set<SIRNAType> siRNATypesToInclude) {
        // Needs readData to have finished.
        return replicateManager.getPrimaryGenes(siRNATypesToInclude);
    }

    public Set<SIRNADataRecord> getNonCalculatingSiRNAs() {
        return nonCalculatingSiRNAs;
    }

    /**
     * After the calculation: each gene's replicate set count and p-values.
     */
    public Set<GeneSummary> getGeneSummaries() {
        // Needs every gene from getGenes(CALCULATING_TYPES) to have at least one replicate set,
        // since the first one is read unchecked.
        Set<GeneSummary> geneSummaries = new LinkedHashSet<GeneSummary>();
        for (Gene gene : getGenes(CALCULATING_TYPES)) {
            Collection<Replicates> replicateSets = replicateManager.getReplicates(gene, CALCULATING_TYPES);
            // Both p-values come from the first record of the first set.
            SIRNADataRecord siRNA = replicateSets.iterator().next().getFirstSIRNADataRecord();
            geneSummaries.add(new GeneSummary(gene, replicateSets.size(), siRNA.getPValue(PValueType.STOUFFER), siRNA.getPValue(PValueType.STOUFFERUPHIT)));
        }
        return geneSummaries;
    }

    public ReplicateManager getReplicateManager() {
        return replicateManager;
    }

    public void setRankCount(LevelType type, int count) {
        rankCounts.put(type, count);
    }

    /**
     * setRankCount must have been called for the type since the last readData; otherwise unboxing
     * null throws NullPointerException.
     */
    public int getRankCount(LevelType type) {
        return rankCounts.get(type);
    }

    /**
     * Plate normalization ranks the targeting records only.
     */
    public boolean isSiRNAExcludedFromPlateNormalization(SIRNADataRecord siRNA) {
        // Controls and every other non-targeting type are left out.
        return !siRNA.isTargeting();
    }

    public boolean isPlateBased() {
        return plateBased;
    }

    public void setIsPlateBased(boolean isPlateBased) {
        this.plateBased = isPlateBased;
    }

    /**
     * Always true here; subclasses may override.
     */
    public boolean includeUpHitCalculations() {
        return true;
    }
}
