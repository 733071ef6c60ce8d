/*
 * Collects the siRNA data records of one gene within a GeneGroupSet and offers views over them:
 * filtering by type, grouping by root or sequence, counting per type, and removing records. The
 * record list is the shared state. getSIRNADataRecords and iteration expose that list directly,
 * purgeRecordsExcluding replaces it with a new list, and purge empties the current one in place.
 */
package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.sirna.oga.types.ReplicateRuleType;
import pelbetor.ri.sirna.oga.types.SIRNAType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneGroup implements Iterable<SIRNADataRecord> {
    private GeneGroupSet geneGroupSet;
    private Gene gene;
    private List<SIRNADataRecord> siRNAs;

    public GeneGroup(GeneGroupSet geneGroupSet, Gene gene) {
      this.geneGroupSet = geneGroupSet;
      this.gene = gene;
      siRNAs = new ArrayList<SIRNADataRecord>();
    }

    public void addSiRNAs(SIRNADataRecord siRNA) {
      siRNAs.add(siRNA);
    }

    /**
     * Returns the live backing list, so changes made by the caller alter this group. After
     * purgeRecordsExcluding, a list returned earlier no longer reflects the group.
     */
    public List<SIRNADataRecord> getSIRNADataRecords() {
      return siRNAs;
    }

    public List<SIRNADataRecord> getSIRNADataRecords(SIRNAType type) {
      Set<SIRNAType> types = new HashSet<SIRNAType>();
      types.add(type);
      return getSIRNADataRecords(types);
    }

    /**
     * Builds a new list and keeps the original order of the records whose type is in the given
     * set; an empty set yields an empty list.
     */
    public List<SIRNADataRecord> getSIRNADataRecords(Set<SIRNAType> types) {
      List<SIRNADataRecord> siRNAsForType = new ArrayList<SIRNADataRecord>();
      for (SIRNADataRecord siRNA : siRNAs) {
        if (types.contains(siRNA.getSIRNAType())) {
          siRNAsForType.add(siRNA);
        }
      }
      return siRNAsForType;
    }


    /**
     * BYROOT keys each record by its root number as a string; every other rule keys by sequence.
     * For example, records with roots 5, 5 and 7 give key "5" with two records and key "7" with
     * one.
     */
    public Map<String, Set<SIRNADataRecord>> getGroupedSiRNAs(ReplicateRuleType combinedBy) {
        Map<String, Set<SIRNADataRecord>> groups = new HashMap<String, Set<SIRNADataRecord>>();
        for (SIRNADataRecord siRNA : this) {
            String groupKey;
            switch (combinedBy) {
                case BYROOT:
                    groupKey = siRNA.getRoot() + "";
                    break;
                default:
                    groupKey = siRNA.getSequence();
            }
            if (!groups.containsKey(groupKey)) {
                groups.put(groupKey, new HashSet<SIRNADataRecord>());
            }
            groups.get(groupKey).add(siRNA);
        }
        return groups;
    }

    public Gene getGene() {
      return gene;
    }

    public GeneGroupSet getGeneGroupSet() {
      return geneGroupSet;
    }

    /**
     * Only types that actually occur get an entry, with no zero counts. For example, two TARGETING
     * records and one other record give TARGETING to 2 and the other type to 1.
     */
    public Map<SIRNAType, Integer> getTypeCounts() {
      Map<SIRNAType, Integer> countMap = new HashMap<SIRNAType, Integer>();
      for (SIRNADataRecord siRNA : siRNAs) {
        SIRNAType siRNAType = siRNA.getSIRNAType();
        if (!countMap.containsKey(siRNAType)) {
          countMap.put(siRNAType, 0);
        }
        countMap.put(siRNAType, countMap.get(siRNAType) + 1);
      }
      return countMap;
    }

    public Iterator<SIRNADataRecord> iterator() {
        return siRNAs.iterator();
    }

    public Set<SIRNADataRecord> purgeRecordsExcluding(SIRNAType retainSIRNAType) {
      Set<SIRNAType> retainSIRNATypes = new HashSet<SIRNAType>();
      retainSIRNATypes.add(retainSIRNAType);
      return purgeRecordsExcluding(retainSIRNATypes);
    }
    /**
     * Records of a retained type keep their order in a fresh list that replaces the old one; the
     * removed records come back as an unordered set.
     */
    public Set<SIRNADataRecord> purgeRecordsExcluding(Set<SIRNAType> retainSIRNATypes) {
        List<SIRNADataRecord> retained_siRNAs = new ArrayList<SIRNADataRecord>();
        Set<SIRNADataRecord> purged_siRNAs = new HashSet<SIRNADataRecord>();
        for (SIRNADataRecord siRNA : this) {
            if (siRNA.isType(retainSIRNATypes)) {
                retained_siRNAs.add(siRNA);
            } else {
              purged_siRNAs.add(siRNA);
            }
        }
        siRNAs = retained_siRNAs;
        return purged_siRNAs;
    }

    /**
     * Clears the current list in place, so any list obtained earlier from getSIRNADataRecords
     * since the last purgeRecordsExcluding also becomes empty.
     */
    public void purge() {
      siRNAs.clear();
    }

    public String toString() {
      // Tab-separated: the owning set's group ID, the gene, and the number of records still held.
      return getGeneGroupSet().getGroupID() + "\t" + getGene() + "\t" + getSIRNADataRecords().size();
    }

}
