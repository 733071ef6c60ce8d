/*
 * Holds a group of siRNA records that are replicates of one another, identified and compared only
 * by their replicate ID. The standard Set operations pass through to an insertion-ordered
 * LinkedHashSet. POC, rank and z-score are combined across the members by mean or median, and the
 * setters copy one value onto every member. The gene field is taken from the first record added
 * through add and is used only by the validity check.
 */
package pelbetor.ri.sirna.oga.replicates;

import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.mixtures.SIRNAMixtureComponent;
import pelbetor.ri.sirna.oga.data.mixtures.SIRNAMixtureDataRecord;
import pelbetor.ri.sirna.oga.stat.Stats;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.SIRNAType;
import pelbetor.ri.util.ExtString;
import pelbetor.ri.util.HashCodeGenerator;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The set of siRNA records that are replicates of one another.
 */
public class Replicates implements Iterable<SIRNADataRecord>, Set<SIRNADataRecord> {
    private String replicateID;
    private Gene gene;
    private Set<SIRNADataRecord> replicates;
    private ReplicateManager replicateManager;
    /**
     * Caches the hash code, where zero means it has not been computed yet.
     */
    private int fHashCode;
    public Replicates(String replicateID, ReplicateManager replicateManager) {
        this.replicateID = replicateID;
        this.replicateManager = replicateManager;
        replicates = new LinkedHashSet<SIRNADataRecord>();
    }
    public boolean add(SIRNADataRecord replicate) {
        // The first add fixes the gene. Later adds, remove and clear never change it.
        if (gene == null) {
            gene = replicate.getPrimaryGene();
        }
        return replicates.add(replicate);
    }
    public Set<SIRNADataRecord> getSIRNADataRecords() {
        return replicates;
    }
    public Iterator<SIRNADataRecord> iterator() {
        return replicates.iterator();
    }
    /**
     * On an empty set the iterator's next throws NoSuchElementException.
     */
    public SIRNADataRecord getFirstSIRNADataRecord() {
        return replicates.iterator().next();
    }
    public double getAggregatedPOC(AggregationType replicateAggregation) {
        // MEDIAN selects the median, and every other aggregation type falls back to the mean.
        switch(replicateAggregation) {
            case MEDIAN: return Stats.median(replicates);
            default: return Stats.mean(replicates);
        }
    }
    public double getAggregatedRank(LevelType rankLevel, AggregationType replicateAggregation) {
        // Ranks are copied in insertion order into an array sized to the set, then aggregated in
        // the same way as POC.
        double [] ranks = new double[replicates.size()];
        int count = 0;
        for (SIRNADataRecord siRNA : replicates) {
            ranks[count++] = siRNA.getRank(rankLevel);
        }
        switch(replicateAggregation) {
            case MEDIAN: return Stats.median(ranks);
            default: return Stats.mean(ranks);
        }
    }
    public double getAggregatedZScore(LevelType type, AggregationType replicateAggregation) {
        double [] zscores = new double[replicates.size()];
        int count = 0;
        for (SIRNADataRecord siRNA : replicates) {
            zscores[count++] = siRNA.getZScore(type);
        }
        switch(replicateAggregation) {
            case MEDIAN: return Stats.median(zscores);
            default: return Stats.mean(zscores);
        }
    }
    public String getReplicateID() {
        return replicateID;
    }
    public boolean containsCompoundID(String compoundID) {
    	for (SIRNADataRecord replicate : replicates) {
    		if (ExtString.equals(replicate.getCompoundID(),compoundID)) {
    			return true;
    		}
    	}
		return false;
	}
	/**
	 * Returns the message for the first check that fails, or null when all pass. The checks run in
	 * order: a gene exists, every record has that primary gene, and every mixture component has a
	 * primary gene with a positive ID.
	 */
	public String isReplicateSetValid() {
        if (gene == null) {
            return "No Gene defined";
        }
        for (SIRNADataRecord replicate : replicates) {
            if (! gene.equals(replicate.getPrimaryGene())) {
                return "Non-specific siRNA in the replicate set";
            }
        }
        for (SIRNADataRecord replicate : replicates) {
            if (replicate instanceof SIRNAMixtureDataRecord) {
                SIRNAMixtureDataRecord mixtureReplicate = (SIRNAMixtureDataRecord) replicate;
                for (SIRNAMixtureComponent component : mixtureReplicate) {
                    if (component.getPrimaryGene() == null ||
                        component.getPrimaryGene().getGeneID() <= 0) {
                        return "Mixture component missing primary gene target";
                    }
                }
            }
        }
        return null;
    }
    public boolean isType(Set<SIRNAType> calculationTypeSet) {
    	// An empty set never counts as any type. A non-empty set matches only when every record
    	// matches.
    	if (replicates.isEmpty()) return false;
    	
        for (SIRNADataRecord replicate : replicates) {
            if (!replicate.isType(calculationTypeSet)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hashes only the replicate ID, which no method changes, so the cached value stays correct.
     */
    public int hashCode() {
		if (fHashCode == 0) {
			int result = 23;
			result = HashCodeGenerator.hash(result, replicateID);
			fHashCode = result;
		}
		return fHashCode;
	}

	/**
	 * Two sets with the same ID are equal whatever records they hold.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Replicates) {
			return Objects.equals(((Replicates)obj).replicateID, replicateID);
		}
		return false;
	}

	public int size() {
		return this.replicates.size();
	}

	public boolean isEmpty() {
		return this.replicates.isEmpty();
	}

	public boolean contains(Object o) {
		return this.replicates.contains(o);
	}

	public Object[] toArray() {
		return this.replicates.toArray();
	}

	public <T> T[] toArray(T[] ts) {
		return this.replicates.toArray(ts);
	}

	public boolean remove(Object o) {
		return this.replicates.remove(o);
	}

	public boolean containsAll(Collection<?> clctn) {
		return this.replicates.containsAll(clctn);
	}

	/**
	 * Goes straight to the backing set without calling add, so it never sets the gene field.
	 */
	public boolean addAll(Collection<? extends SIRNADataRecord> clctn) {
		return this.replicates.addAll(clctn);
	}

	public boolean retainAll(Collection<?> clctn) {
		return this.replicates.retainAll(clctn);
	}

	public boolean removeAll(Collection<?> clctn) {
		return this.replicates.removeAll(clctn);
	}

	public void clear() {
		this.replicates.clear();
	}
	
	/**
	 * This setter and the three after it write the same value for the level onto every member
	 * record.
	 */
	public void setFlag(LevelType levelType, CensorFlagType censorFlagType) {
		for (SIRNADataRecord siRNA : this) {
			siRNA.setFlag(levelType,censorFlagType);
		}
	}
	
	public void setZScore(LevelType levelType, double zScore) {
		for (SIRNADataRecord siRNA : this) {
			siRNA.setZScore(levelType,zScore);
		}
	}
	
	public void setRank(LevelType levelType, double rank) {
		for (SIRNADataRecord siRNA : this) {
			siRNA.setRank(levelType,rank);
		}
	}
	public void setOGA(LevelType levelType, double oga) {
		for (SIRNADataRecord siRNA : this) {
			siRNA.setOGA(levelType,oga);
		}
	}
	
	/**
	 * Reads the gene from the current first record, not from the gene field, so it throws on an
	 * empty set.
	 */
	public Gene getPrimaryGene() {
		return getFirstSIRNADataRecord().getPrimaryGene();
	}
	
	public Set<Gene> getOtherOnTargetGenes() {
		return getFirstSIRNADataRecord().getOtherOnTargetGenes();
	}
}
