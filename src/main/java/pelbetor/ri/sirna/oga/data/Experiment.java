/*
 * Holds one experiment's ID, its name and the siRNA data records added to it, in insertion order.
 * It offers filtered views of those records by full-level censor flag or by primary gene. Identity
 * rests on the numeric ID alone: equals and hashCode ignore both the name and the records.
 */
package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.json.JSONException;
import pelbetor.ri.json.JSONObject;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.util.HashCodeGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Experiment implements Iterable<SIRNADataRecord> {
  private int experimentID;
  private String experimentName;
  private List<SIRNADataRecord> siRNAs;
  /**
   * Cached hash; 0 means "not yet computed", so a hash that really comes out as 0 is recomputed on
   * every call.
   */
  private int fHashCode;


  public Experiment(int experimentID, String experimentName) {
    this.experimentID = experimentID;
    this.experimentName = experimentName;
    this.siRNAs = new ArrayList<SIRNADataRecord>();
  }

  /**
   * Reads only "experiment_id" and "experiment_name" from the JSON; the new experiment starts with
   * no records.
   */
  public Experiment(JSONObject jExperiment) throws JSONException {
    this(jExperiment.getInt("experiment_id"),
            jExperiment.getString("experiment_name"));
  }

  /**
   * Copies the ID and name but not the records; the copy begins with its own empty list.
   */
  public Experiment(Experiment experiment) {
    this(experiment.experimentID, experiment.experimentName);
  }

  public int getExperimentID() {
    return experimentID;
  }

  public String getExperimentName() {
    return experimentName;
  }

  public void addSiRNA(SIRNADataRecord siRNA) {
    siRNAs.add(siRNA);
  }

  /**
   * Records with no FULL flag are never returned, so a null argument yields an empty set.
   */
  public Set<SIRNADataRecord> getSiRNAs(CensorFlagType censorFlagType) {
    Set<SIRNADataRecord> siRNAsByCensorFlag = new HashSet<SIRNADataRecord>();
    for (SIRNADataRecord siRNA : this) {
      if (siRNA.getFlag(LevelType.FULL) != null && siRNA.getFlag(LevelType.FULL).equals(censorFlagType)) {
        siRNAsByCensorFlag.add(siRNA);
      }
    }
    return siRNAsByCensorFlag;
  }

  /**
   * Matching uses Gene.equals, which compares gene IDs only, so a record matches whenever its
   * primary gene's ID appears in the set.
   */
  public Set<SIRNADataRecord> getSiRNAs(Set<Gene> genes) {
    Set<SIRNADataRecord> siRNASet = new HashSet<SIRNADataRecord>();
    for (SIRNADataRecord siRNA : this) {
      if (genes.contains(siRNA.getPrimaryGene())) {
        siRNASet.add(siRNA);
      }
    }
    return siRNASet;
  }

  /**
   * Wraps the single gene in a one-element set and reuses the set-based lookup.
   */
  public Set<SIRNADataRecord> getSiRNAs(Gene gene) {
    Set<Gene> genes = new HashSet<Gene>();
    genes.add(gene);
    return getSiRNAs(genes);
  }

  public String toString() {
    return getExperimentName() + " (" + getExperimentID() + ")";
  }

  public int hashCode() {
    // The hash depends only on experimentID, which keeps it consistent with equals.
    if (fHashCode == 0) {
      int result = 23;
      result = HashCodeGenerator.hash(result, experimentID);
      fHashCode = result;
    }
    return fHashCode;
  }

  public boolean equals(Object obj) {
    if (obj instanceof Experiment) {
      return ((Experiment) obj).experimentID == experimentID;
    }
    return false;
  }

  public Iterator<SIRNADataRecord> iterator() {
    return siRNAs.iterator();
  }
}
