/*
 * Holds one siRNA record's identifiers, gene targets and measured POC value, plus every per-level
 * result computed later: z-scores, ranks, OGA values, censor flags, p-values and calculation
 * details. The constructor derives root and lot from the compound ID and sets the type. A record
 * must then be added through GeneGroupSet.addGeneGroup, which sets its parent gene group, before
 * anything that reaches the replicate manager works. Results are stored per LevelType in maps, and
 * some getters throw or fall back when a level is missing.
 */
package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.sirna.oga.data.mixtures.SIRNAMixtureDataRecord;
import pelbetor.ri.sirna.oga.data.pvalue.PValue;
import pelbetor.ri.sirna.oga.data.pvalue.PValueIF;
import pelbetor.ri.sirna.oga.exclude.ExclusionType;
import pelbetor.ri.sirna.oga.replicates.ReplicateManager;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.stat.Stats;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.CalculationType;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.sirna.oga.types.ReplicateRuleType;
import pelbetor.ri.sirna.oga.types.SIRNAType;
import pelbetor.ri.util.ExtString;
import pelbetor.ri.util.HashCodeGenerator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.math.util.ResizableDoubleArray;

/**
 * This is the core POJO for holding the meta data and calculated POC information for a single SIRNA.
 *
 *
 */
public class SIRNADataRecord implements NumericValueIF {

    /**
     * Set only by setGeneGroup; null until the record joins a GeneGroupSet.
     */
    private GeneGroup parentGeneGroup;
    /**
     * A random UUID per record, used for hashing and as the sequence when none is given.
     */
    private String internalID;
    private int rnaiID;
    private String vendor;
    private String compoundID;
    private String pocID;
    /**
     * Root and lot come from the compound ID's two '#'-separated parts, or default to the rnai ID
     * and 1.
     */
    private int root;
    private int lot;
    private int substanceID;
    private Gene primaryGene;
    private Set <Gene> otherGenes = new LinkedHashSet <Gene> ();
    private PlateCoordinate plateCoordinate;
    private String sequence;
    private double value;
    /**
     * Stays UNKNOWN unless the compound ID has the numeric root#lot form or setSIRNAType is
     * called.
     */
    private SIRNAType type = SIRNAType.UNKNOWN;
    private Set <ExclusionType> exclusions;

    private Map <LevelType, CensorFlagType> censorFlag;
    private Map <LevelType, Double> ranks;
    private Map <LevelType, Double> oga;
    private Map <LevelType, Double> zScore;
    private Map <PValueType, PValueIF> pValues;
    private Map <CalculationType, Map <LevelType, CalculationDetails>> calculationDetailMap = new EnumMap <CalculationType, Map <LevelType, CalculationDetails>> (CalculationType.class);
    /**
     * Keyed by z-score level, replicate level and aggregation. Entries are never cleared, so later
     * setZScore calls do not change values already cached.
     */
    private Map<String, Double> aggregatedZScoreCache = new HashMap <String, Double> ();
    private List <String> notes = new ArrayList <String> ();
    private int fHashCode;

    /**
     * Gives each record its own enum-keyed result maps; the public constructor chains here.
     */
    private SIRNADataRecord() {
        this.ranks = new EnumMap <LevelType, Double> (LevelType.class);
        this.oga = new EnumMap <LevelType, Double> (LevelType.class);
        this.zScore = new EnumMap <LevelType, Double> (LevelType.class);
        this.censorFlag = new EnumMap <LevelType, CensorFlagType> (LevelType.class);
        this.pValues = new EnumMap <PValueType, PValueIF> (PValueType.class);
    }

    public SIRNADataRecord(PlateCoordinate plateCoordinate, int rnaiID, String compoundID, int substanceID, String sequence, Gene primaryGene, Set <Gene> otherGenes, String vendor, double value) {
        this();
        this.plateCoordinate = plateCoordinate;
        this.rnaiID = rnaiID;
        this.compoundID = compoundID;
        this.substanceID = substanceID;
        this.sequence = sequence;
        this.vendor = vendor;
        this.value = value;
        this.primaryGene = primaryGene;
        this.otherGenes = otherGenes;
        // Assigned before the sequence check, which may copy it into the sequence.
        this.internalID = UUID.randomUUID().toString();
        // A record without a sequence, unless it is a mixture record, gets its UUID as sequence.
        // Each such record therefore yields a distinct BYSEQUENCE replicate term.
        if (!ExtString.hasLength(this.sequence)) {
            if (!(this instanceof SIRNAMixtureDataRecord)) {
                System.out.println("Warning: " + rnaiID + " has no sequence");
                this.sequence = internalID; //place for unknown sequence
            }
        }
        // A limit of 2 keeps any further '#' in the lot part: '123#4' gives root 123 and lot 4. A
        // compound ID without '#' is rewritten from the rnai ID, so rnai ID 77 becomes '77#1'.
        String[] rootLot = this.compoundID.split("#", 2);
        if (rootLot.length == 2) {
            root = (int) ExtString.toDouble(rootLot[0]);
            lot = (int) ExtString.toDouble(rootLot[1]);
        } else {
            root = this.rnaiID;
            lot = 1;
            this.compoundID = root + "#" + lot;
        }
        // Only digits, '#', digits marks the record as targeting; anything else keeps the type
        // UNKNOWN.
        if (this.compoundID.matches("[0-9]+#[0-9]+")) {
            setSIRNAType(SIRNAType.TARGETING);
        } else {
            // These records get gene ID 0 and lose their other genes; clear empties the very set
            // the caller passed in, since the field holds that reference.
            this.primaryGene = new Gene(0L, null);
            otherGenes.clear();
        }
    }

    /**
     * Walks from the record to its gene group, the gene group set and the parent source, so it
     * fails with a NullPointerException before setGeneGroup has run.
     */
    public ReplicateManager getReplicateManager() {
        return getGeneGroup().getGeneGroupSet().getParentSource().getReplicateManager();
    }

    /**
     * Builds a key from this record's fields for the given rule, for example vendor and sequence
     * joined by ':' for BYVENDORSEQUENCE; any rule not listed falls back to the siRNA ID.
     */
    public String generateReplicateTerm(ReplicateRuleType replicateRuleType) {
        switch (replicateRuleType) {
            case BYROOT: return getRoot() + "";
            case BYSEQUENCE: return getSequence();
            case BYVENDORSEQUENCE: return getVendor() + ":" + getSequence();
            case BYGENEANDSEQUENCE: return getPrimaryGene().getGeneID() + ":" + getSequence();
            default: return getSiRNAID() + "";
        }
    }

    public void setGeneGroup(GeneGroup geneGroup) {
        this.parentGeneGroup = geneGroup;
    }

    public GeneGroup getGeneGroup() {
        return parentGeneGroup;
    }

    public double getPOC() {
        return value;
    }

    public double getValue() {
        return getPOC();
    }

    public Set <Gene> getOtherOnTargetGenes() {
        return otherGenes;
    }

    public Gene getPrimaryGene() {
        return primaryGene;
    }

    /**
     * Final, so the call from the constructor cannot run a subclass override on a half-built
     * object.
     */
    public final void setSIRNAType(SIRNAType type) {
        this.type = type;
    }

    /**
     * Returns the flag just stored, read back from the map.
     */
    public CensorFlagType setFlag(LevelType level, CensorFlagType flag) {
        this.censorFlag.put(level, flag);
        return getFlag(level);
    }

    public void removeFlag(LevelType level){
        this.censorFlag.remove(level);
    }

    public CensorFlagType getFlag(LevelType level) {
        return this.censorFlag.get(level);
    }

    public SIRNAType getSIRNAType() {
        return type;
    }

    public boolean isTargeting() {
        return isType(SIRNAType.TARGETING);
    }

    public boolean isNonTargetingControl() {
        return isType(SIRNAType.NONTARGETING_CONTROL);
    }

    public boolean isType(Set <SIRNAType> matchTypes) {
        return matchTypes.contains(type);
    }

    public boolean isType(SIRNAType matchType) {
        return type.equals(matchType);
    }

    public String getCompoundID() {
        return compoundID;
    }

    public int getRoot() {
        return root;
    }

    public int getLot() {
        return lot;
    }

    public PlateCoordinate getPlateCoordinate() {
        return plateCoordinate;
    }

    public void setZScore(LevelType level, double zScore) {
        this.zScore.put(level, zScore);
    }
    /**
     * Unlike the OGA and rank getters, a missing level throws IllegalArgumentException naming this
     * record.
     */
    public double getZScore(LevelType level) {
        if (!this.zScore.containsKey(level)) {
            throw new IllegalArgumentException("No " + level + " zscore for " + this);
        }
        return this.zScore.get(level);
    }

    /**
     * Results are cached per combination of the three arguments. PLATE asks the replicate manager
     * for this record's replicates in its plate, FULL for all its replicates; any other level
     * throws.
     */
    public double getAggregatedZScore(LevelType zScoreLevel, LevelType replicateLevel, AggregationType replicateAggregation) {
        String zscoreKey = zScoreLevel + "." + replicateLevel + "." + replicateAggregation;
        if (aggregatedZScoreCache.containsKey(zscoreKey)) {
            return aggregatedZScoreCache.get(zscoreKey);
        }
        double zscore = Double.NaN;
        if (replicateAggregation.equals(AggregationType.NONE)) {
            zscore = getZScore(zScoreLevel);
        }
      
        Replicates replicates;
        switch (replicateLevel) {
            case PLATE:
                replicates = getReplicateManager().getReplicatesInPlate(this);
                break;
            case FULL:
                replicates = getReplicateManager().getReplicates(this);
                break;
            default:
                throw new IllegalArgumentException("Unknown LevelType");
        }
        ResizableDoubleArray zScores = new ResizableDoubleArray();
        for (SIRNADataRecord replicate: replicates) {
            // Only targeting and non-targeting-control replicates contribute. Each of them must
            // already hold a z-score at zScoreLevel, or getZScore throws.
            if (replicate.isType(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL))) {
                zScores.addElement(replicate.getZScore(zScoreLevel));
            }
        }

        // MEDIAN uses Stats.median; any other aggregation uses Stats.mean over the collected
        // z-scores.
        if (replicateAggregation.equals(AggregationType.MEDIAN)) {
            zscore = Stats.median(zScores);
        } else {
            zscore = Stats.mean(zScores);
        }
        aggregatedZScoreCache.put(zscoreKey, zscore);
        return zscore;
    }

    public void setRank(LevelType level, double rank) {
        this.ranks.put(level, rank);
    }

    public void setOGA(LevelType level, double oga) {
        this.oga.put(level, oga);
    }

    /**
     * Unboxing throws a NullPointerException when the level has no OGA value; the two-argument
     * form returns a default instead.
     */
    public double getOGA(LevelType level) {
        return this.oga.get(level);
    }

    public double getOGA(LevelType level, double defaultValue) {
        if(!oga.containsKey(level)){
            return defaultValue;
        }
        return oga.get(level);
    }

    /**
     * The int default is widened to double, so a default of -1 returns -1.0.
     */
    public double getRank(LevelType level, int defaultValue) {
        if(!ranks.containsKey(level)){
            return defaultValue;
        }
        return this.ranks.get(level);
    }

    /**
     * A missing level makes the unboxing throw; the exception is printed and -1 is returned.
     */
    public double getRank(LevelType level) {
        try {
            return this.ranks.get(level);
        } catch(Exception e){
           e.printStackTrace();
        } 
        return -1;
    }

    public String getSequence() {
        return sequence;
    }

    public int getSubstanceID() {
        return substanceID;
    }

    public int getSiRNAID() {
        return rnaiID;
    }

    public String getInternalID() {
        return internalID;
    }

    public String getVendor() {
        return vendor;
    }

    /**
     * Falls back to the compound ID while no POC ID is set.
     */
    public String getPocID() {
        return pocID == null ? getCompoundID() : pocID;
    }

    /**
     * Casts the STOUFFER entry to PValue, so it throws ClassCastException if another PValueIF type
     * was stored there; null passes through.
     */
    public PValue getPValue() {
        return (PValue)pValues.get(PValueType.STOUFFER);
    }

    public PValueIF getPValue(PValueType pvalueType){
        return pValues.get(pvalueType);
    }

    public void setPValue(PValueType pvalueType, PValueIF pValue){
        pValues.put(pvalueType, pValue);
    }

    /**
     * Creates the inner map for a calculation on first use. Details are filed under their own
     * level type, replacing earlier details for the same pair.
     */
    public void setCalculationDetails(CalculationType calculation, CalculationDetails details) {
        if (!calculationDetailMap.containsKey(calculation)) {
            calculationDetailMap.put(calculation, new HashMap <LevelType, CalculationDetails> ());
        }
        calculationDetailMap.get(calculation).put(details.getLevelType(), details);
    }

    /**
     * Returns null both when the calculation has no details and when it has none at this level.
     */
    public CalculationDetails getCalculationDetails(CalculationType calculation, LevelType levelType) {
        if (!calculationDetailMap.containsKey(calculation)) {
            return null;
        }
        return calculationDetailMap.get(calculation).get(levelType);
    }

    public void addNote(String note) {
        notes.add(note);
    }

    public String toString() {
        return new StringBuilder()
                .append("SiRNA (").append(getSiRNAID()).append("):").append("\t")
                .append(plateCoordinate).append("\t")
                .append(getSequence()).append("\t")
                .append(type).append("\t")
                .append(getPrimaryGene()).append("\t")
                .append(compoundID).append("\t")
                .append(value)
                .toString();
    }

    /*
     EQUALITY AND HASHCODE METHODS
     */
    public int hashCode() {
        // Depends only on the internal ID, computed once and cached; zero means not yet computed.
        if (fHashCode == 0) {
            int result = 23;
            result = HashCodeGenerator.hash(result, internalID);
            fHashCode = result;
        }
        return fHashCode;
    }

    public boolean equals(Object obj) {
        if (obj instanceof SIRNADataRecord) {
            return ((SIRNADataRecord)obj).internalID == internalID;
        } else {
            return false;
        }
    }
}
