/*
 * Groups siRNA data records by their primary gene under one group ID, and answers counting and
 * filtering queries over them. addGeneGroup is the entry point: it finds or creates the GeneGroup
 * for a record's primary gene, adds the record to it and links the record back. That link lets the
 * record reach this set and its parent source later. Iteration walks the gene groups, and every
 * query nests a second loop over each group's records. Equality and hashing depend only on the
 * group ID.
 */
package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.SIRNAType;
import pelbetor.ri.util.HashCodeGenerator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This is the top level POJO for holding GeneGroup's and their embedded objects.
 *
 *
 */
public class GeneGroupSet implements Iterable <GeneGroup> {

    /**
     * Sole basis of equals and hashCode; it has no setter, so the cached hash stays valid.
     */
    private String groupID;
    private SIRNASourceIF parentSource;
    private Map <LevelType, Integer> rankCounts;
    /**
     * Keyed by primary gene; a LinkedHashMap, so iteration follows the order in which genes were
     * first added.
     */
    private Map <Gene, GeneGroup> geneGroups = new LinkedHashMap <Gene, GeneGroup>();
    private ReferenceSet referenceSet;
    private int fHashCode;

    public GeneGroupSet(SIRNASourceIF parentSource, String groupID) {
        rankCounts = new EnumMap <LevelType, Integer>(LevelType.class);
        this.parentSource = parentSource;
        this.groupID = groupID;
    }

    public SIRNASourceIF getParentSource() {
        return parentSource;
    }
    /**
     * Returns the live map, so changes made by callers alter this set directly.
     */
    public Map <Gene, GeneGroup> getGeneGroups() {
        return geneGroups;
    }
    /**
     * Looks up by gene ID: genes are equal when their IDs are.
     */
    public GeneGroup getGeneGroup(Integer geneID) {
        return geneGroups.get(new Gene(geneID, null));
    }

    /**
     * The first record for a gene creates its GeneGroup, and later records with an equal primary
     * gene join that group. setGeneGroup links the record back before it is returned, which the
     * record's getReplicateManager relies on.
     */
    public SIRNADataRecord addGeneGroup(SIRNADataRecord record) throws SQLException {

        Gene gene = record.getPrimaryGene();

        if (!geneGroups.containsKey(gene)) {
            geneGroups.put(gene, new GeneGroup(this, record.getPrimaryGene()));
        }

        GeneGroup geneGroup = geneGroups.get(gene);
        geneGroup.addSiRNAs(record);
        record.setGeneGroup(geneGroup);
        return record;
    }

    public void setRankCount(LevelType level, int rank) {
        rankCounts.put(level, rank);
    }
    /**
     * Throws a NullPointerException when no count was set for the level, because the null Integer
     * is unboxed to int.
     */
    public int getRankCount(LevelType level) {
        return rankCounts.get(level);
    }
    public String getGroupID() {
        return groupID;
    }

    public ReferenceSet getReferenceSet(){
        return referenceSet;
    }

    /**
     * Iteration over the embedded GeneGroup's in this set.
     */
    public Iterator <GeneGroup> iterator() {
        return geneGroups.values().iterator();
    }

    /**
     * Scans every record of every group; a record whose type was never set counts as UNKNOWN, the
     * record's default.
     */
    public int countRecordsByType(SIRNAType type) {
        int count = 0;
        for (GeneGroup geneGroup : this) {
            for (SIRNADataRecord record : geneGroup) {
                if (record.getSIRNAType().equals(type)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Runs one full scan per SIRNAType constant, so every type appears in the result, with zero
     * when no record has it.
     */
    public Map <SIRNAType, Integer> getTypeCounts() {
        Map <SIRNAType, Integer> countMap = new HashMap <SIRNAType, Integer>();
        for (SIRNAType type : SIRNAType.values()) {
            countMap.put(type, countRecordsByType(type));
        }
        return countMap;
    }

    /**
     * Gives the same result as countFlaggedRecords with LevelType.PLATE.
     */
    public int countPlateFlagRecords(CensorFlagType flagType) {
        int count = 0;
        for (GeneGroup geneGroup : this) {
            for (SIRNADataRecord record : geneGroup) {
                if (record.getFlag(LevelType.PLATE) != null) {
                    if (record.getFlag(LevelType.PLATE).equals(flagType)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }


    public int countFlaggedRecords(LevelType level, CensorFlagType flagType) {
        int count = 0;
        for (GeneGroup geneGroup : this) {
            for (SIRNADataRecord siRNA : geneGroup) {
                // Records with no flag at this level are skipped instead of calling equals on
                // null.
                if (siRNA.getFlag(level) != null) {
                    if (siRNA.getFlag(level).equals(flagType)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }
    /**
     * Keeps records whose type is in the given set, in group order and then in record order within
     * each group.
     */
    public List <SIRNADataRecord> getSIRNAs(Set <SIRNAType> siRNATypes) {
        List <SIRNADataRecord> siRNAs = new ArrayList <SIRNADataRecord>();
        for (GeneGroup geneGroup : this) {
            for (SIRNADataRecord siRNA : geneGroup) {
                if (siRNATypes.contains(siRNA.getSIRNAType())) {
                    siRNAs.add(siRNA);
                }
            }
        }
        return siRNAs;
    }

    public List <SIRNADataRecord> getSIRNAs(SIRNAType siRNAType) {
        List <SIRNADataRecord> siRNAs = new ArrayList <SIRNADataRecord>();
        for (GeneGroup geneGroup : this) {
            for (SIRNADataRecord siRNA : geneGroup) {
                if (siRNA.isType(siRNAType)) {
                    siRNAs.add(siRNA);
                }
            }
        }
        return siRNAs;
    }

    public List <SIRNADataRecord> getSIRNAs() {
        List <SIRNADataRecord> siRNAs = new ArrayList <SIRNADataRecord>();
        for (GeneGroup geneGroup : this) {
            for (SIRNADataRecord siRNA : geneGroup) {
                siRNAs.add(siRNA);
            }
        }
        return siRNAs;
    }

    /**
     * Delegates entirely to the parent source's replicate manager, passing this set.
     */
    public Collection <Replicates> getReplicates() {
        return getParentSource().getReplicateManager().getReplicateSetsInPlate(this);
    }

    /**
     * Rebuilds the map with only the groups that hold at least one record and swaps it in, so a
     * map obtained earlier from getGeneGroups no longer reflects this set.
     */
    public void purgeEmptyGeneGroups() {
        Map <Gene, GeneGroup> updatedGeneGroups = new HashMap <Gene, GeneGroup>();
        for (GeneGroup geneGroup : this) {
            if (geneGroup.getSIRNADataRecords().size() > 0) {
                updatedGeneGroups.put(geneGroup.getGene(), geneGroup);
            }
        }
        geneGroups = updatedGeneGroups;
    }

   public ReferenceSet setReferenceSet(ReferenceSet referenceSet) {
      this.referenceSet =  referenceSet;
      return referenceSet;
    }

    /*
     EQUALITY AND HASHCODE METHODS
     */
    public int hashCode() {
        // Computed once from groupID alone, matching equals; zero means not yet computed.
        if (fHashCode == 0) {
            int result = 23;
            result = HashCodeGenerator.hash(result, groupID);
            fHashCode = result;
        }
        return fHashCode;
    }

    public boolean equals(Object obj) {
        if (obj instanceof GeneGroupSet) {
            return Objects.equals(((GeneGroupSet)obj).groupID, groupID);
        } else {
            return false;
        }
    }

}
