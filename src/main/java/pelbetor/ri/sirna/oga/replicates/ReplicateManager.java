/*
 * Groups the records of an siRNA source into replicate sets, where records that produce the same
 * replicate term under the configured rule share one Replicates object. It builds this grouping at
 * two scopes: once over the whole source and once inside each GeneGroupSet (plate). The
 * constructor builds every map in one pass through processReplicates, and all getters only read
 * these maps afterwards. Two further indexes are built: one from each primary gene to its
 * source-wide sets, and one from a "groupID.geneID" string to that gene's sets within a plate.
 * Iterating the manager walks the source-wide sets.
 */
package pelbetor.ri.sirna.oga.replicates;

import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.GeneGroup;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.ReplicateRuleType;
import pelbetor.ri.sirna.oga.types.SIRNAType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ReplicateManager implements Iterable<Replicates> {
    private ReplicateRuleType replicateRuleType;
    private SIRNASourceIF siRNASource;
    private ReplicateMap replicatesInSource;
    /**
     * Each plate has its own ReplicateMap, so one replicate term produces a separate Replicates
     * object in every plate where it occurs.
     */
    private Map<GeneGroupSet,ReplicateMap> replicatesInPlate;
    private Map<Gene,Set<Replicates>> replicatesForGene;
    /**
     * Keys join the plate group ID and the gene ID with a dot, for example "P1.42". Values come
     * from the per-plate maps.
     */
    public Map<String,Set<Replicates>> replicatesForGeneInPlate;
    public ReplicateManager(ReplicateRuleType replicateRuleType, SIRNASourceIF siRNASource) {
        this.replicateRuleType = replicateRuleType;
        this.siRNASource = siRNASource;
        replicatesForGene = new HashMap<Gene, Set<Replicates>>();
        // This is the only place the maps are filled, so every lookup method depends on this call
        // having run.
        processReplicates();
    }

    /**
     * Returns null, not an empty collection, for a gene with no replicate sets; the typed overload
     * then returns an empty collection.
     */
    public Collection<Replicates> getReplicates(Gene gene) {
        return replicatesForGene.get(gene);
    }
    public Collection<Replicates> getReplicates(Gene gene, Set<SIRNAType> types) {
        Collection<Replicates> replicates = getReplicates(gene);
        return replicates == null ? new ArrayList<Replicates>() : limitToTypes(replicates, types);
    }
    public Replicates getReplicates(SIRNADataRecord siRNA) {
        return replicatesInSource.getReplicates(siRNA);
    }
    public Replicates getReplicatesInPlate(SIRNADataRecord siRNA) {
        // Finds the plate's map from the record's GeneGroupSet, then finds the record's replicate
        // term inside that map. The plate must have been seen while the maps were built.
        return replicatesInPlate.get(siRNA.getGeneGroup().getGeneGroupSet()).getReplicates(siRNA);
    }

    public double getAggregatedRank(SIRNADataRecord siRNA, LevelType rankLevel, AggregationType replicateAggregation) {
        return getReplicates(siRNA).getAggregatedRank(rankLevel, replicateAggregation);
    }
    public Collection<Replicates> getReplicateSets() {
        return replicatesInSource.replicatesMap.values();
    }
    public Collection<Replicates> getReplicateSets(Set<SIRNAType> types) {
    	return limitToTypes(getReplicateSets(),types);
    }
    public Collection<GeneGroupSet> getPlates() {
        return replicatesInPlate.keySet();
    }
    public Collection<Replicates> getReplicateSetsInPlate(GeneGroupSet geneGroupSet) {
        return replicatesInPlate.get(geneGroupSet).replicatesMap.values();
    }
    public Collection<Replicates> getReplicateSetsInPlate(GeneGroupSet geneGroupSet, Set<SIRNAType> types) {
    	return limitToTypes(getReplicateSetsInPlate(geneGroupSet),types);
    }

    public Collection<Replicates> getReplicateSetsInPlate(GeneGroupSet geneGroupSet, GeneGroup geneGroup) {
        return getReplicateSetsInPlate(geneGroupSet,geneGroup.getGene());
    }
    public Collection<Replicates> getReplicateSetsInPlate(GeneGroupSet geneGroupSet, GeneGroup geneGroup, Set<SIRNAType> types) {
    	return limitToTypes(getReplicateSetsInPlate(geneGroupSet, geneGroup), types);
    }
    public Collection<Replicates> getReplicateSetsInPlate(GeneGroupSet geneGroupSet, Gene gene) {
        // Builds the key the same way processReplicates does. An unknown plate or gene gives an
        // empty list rather than null.
        Collection<Replicates> r = replicatesForGeneInPlate.get(geneGroupSet.getGroupID()+"."+gene.getGeneID());
        return r != null ? r : new ArrayList<Replicates>();
    }
    /**
     * Matches only when the barcode equals the group ID string that was used when the key was
     * built.
     */
    public Collection<Replicates> getReplicateSetsInPlate(String barcode, Gene gene) {
        Collection<Replicates> r = replicatesForGeneInPlate.get(barcode+"."+gene.getGeneID());
        return r != null ? r : new ArrayList<Replicates>();
    }
    /**
     * Scans the source-wide sets in HashMap order and returns the first set that holds the
     * compound ID, or null if none does.
     */
    public Replicates findReplicateByCompoundID(String compoundID) {
    	for (Replicates replicates : this) {
    		if (replicates.containsCompoundID(compoundID)) {
    			return replicates;
    		}
    	}
    	return null;
    }
    /**
     * A null level returns the record's own POC. PLATE aggregates over the record's set in its
     * plate, and FULL over its source-wide set.
     */
    public double getPOC(SIRNADataRecord siRNA, LevelType replicateLevel,AggregationType replicateAggregation) {
        Replicates replicateSet;
        if (replicateLevel == null) {
            return siRNA.getPOC();
        } else {
            replicateSet = null;
            switch (replicateLevel) {
                case PLATE:
                    replicateSet = replicatesInPlate.get(siRNA.getGeneGroup().getGeneGroupSet()).getReplicates(siRNA);
                    break;
                case FULL:
                    replicateSet = replicatesInSource.getReplicates(siRNA);
                    break;
                default:
            }
            return replicateSet.getAggregatedPOC(replicateAggregation);
        }
    }
    private void processReplicates() {
        replicatesInSource = new ReplicateMap();
        replicatesInPlate = new HashMap<GeneGroupSet, ReplicateMap>();
        replicatesForGeneInPlate = new HashMap<String,Set<Replicates>>();
        // Adds each record twice: once into the source-wide map and once into its plate's map. A
        // plate's map is created the first time the plate appears.
        for (SIRNADataRecord siRNA : siRNASource.getSIRNAs()) {
            replicatesInSource.processReplicate(this,siRNA);
            GeneGroupSet set = siRNA.getGeneGroup().getGeneGroupSet();
            if (!replicatesInPlate.containsKey(set)) {
                replicatesInPlate.put(set,new ReplicateMap());
            }
            replicatesInPlate.get(set).processReplicate(this,siRNA);
        }

        // Runs only after every record has been grouped. The whole set is filed under the primary
        // gene of its first record.
        for (Replicates replicates : getReplicateSets()) {
            SIRNADataRecord siRNA = replicates.iterator().next(); //We can assume the replicate group are the same target
            Gene targetGene = siRNA.getPrimaryGene();
            if (!replicatesForGene.containsKey(targetGene)) {
                replicatesForGene.put(targetGene, new HashSet<Replicates>());
            }
            replicatesForGene.get(targetGene).add(replicates);
        }
        // Goes from plates to gene groups to records, and reads the plate-scoped sets filled in
        // above. The HashSet merges records that share a set. A later gene group with the same
        // plate and gene key replaces the earlier entry.
        for (GeneGroupSet plate : siRNASource) {
            for (GeneGroup geneGroup : plate) {
                Set<Replicates> replicates = new HashSet<Replicates>();
                for (SIRNADataRecord siRNA : geneGroup) {
                    replicates.add(getReplicatesInPlate(siRNA));
                }
                replicatesForGeneInPlate.put(plate.getGroupID()+"."+geneGroup.getGene().getGeneID(),replicates);
            }
        }
    }

    public Set<String> getReplicateMapKeys() {
        return replicatesInSource.replicatesMap.keySet();
    }

    public Replicates getReplicatesForKey(String replicateKey) {
        return replicatesInSource.replicatesMap.get(replicateKey);
    }

    /**
     * Returns a new list holding only the sets whose every record matches one of the types. Empty
     * sets never pass.
     */
    private Collection<Replicates> limitToTypes(Collection<Replicates> replicates, Set<SIRNAType> types) {
    	Collection<Replicates> matches = new ArrayList<Replicates>();
    	for (Replicates r : replicates) {
    		if (r.isType(types)) {
    			matches.add(r);
    		}
    	}
    	return matches;
    }
    
    @Override
    public Iterator<Replicates> iterator() {
        return getReplicateSets().iterator();
    }
    
	/**
	 * Collects one primary gene per matching source-wide set. Genes that are equal collapse in the
	 * HashSet.
	 */
	public Set<Gene> getPrimaryGenes(Set<SIRNAType> types) {
		Set<Gene> genes = new HashSet<Gene>();
		Collection<Replicates> replicateSets = getReplicateSets(types);
    	for (Replicates replicates : replicateSets) {
    		genes.add(replicates.getPrimaryGene());
    	}
    	return genes;
	}

    /**
     * Maps replicate term to Replicates for one scope. It reads the outer manager's
     * replicateRuleType, so it can only be created inside a ReplicateManager.
     */
    class ReplicateMap implements Iterable<Replicates> {
        Map<String,Replicates> replicatesMap;

        public ReplicateMap() {
            replicatesMap = new HashMap<String, Replicates>();
        }
        public void processReplicate(ReplicateManager replicateManager, SIRNADataRecord siRNA) {
            String repTerm = siRNA.generateReplicateTerm(replicateRuleType);
            if (!replicatesMap.containsKey(repTerm)) {
                // The suffix is this map's size plus one, so it counts every term in this map, not
                // just this gene's terms. For example, a third distinct term for gene symbol ABC
                // with ID 12 gives "ABC.12.3". Each map starts counting at 1.
                String replicateID = siRNA.getPrimaryGene().getGeneSymbol()+"."+siRNA.getPrimaryGene().getGeneID()+"."+(replicatesMap.size()+1);
                replicatesMap.put(repTerm,new Replicates(replicateID, replicateManager));
            }
            // Adds the record to the set that already existed or to the one just created.
            replicatesMap.get(repTerm).add(siRNA);
        }

        public Replicates getReplicates(SIRNADataRecord siRNA) {
            String repTerm = siRNA.generateReplicateTerm(replicateRuleType);
            return replicatesMap.get(repTerm);
        }

        @Override
        public Iterator<Replicates> iterator() {
            return replicatesMap.values().iterator();
        }
    }
}
