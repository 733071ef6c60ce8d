/*
 * A gene identified by its numeric ID, with a symbol for display. Equality and hashing use the ID
 * only, so two Gene objects with different symbols but the same ID are equal.
 */
package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.util.HashCodeGenerator;

public class Gene {
  long geneID;
  String geneSymbol;
  /**
   * Cached hash that is recomputed whenever it is 0; it is derived from geneID alone.
   */
  protected int fHashCode;

  public Gene(long geneID, String geneSymbol) {
    this.geneID = geneID;
    this.geneSymbol = geneSymbol;
  }

  public long getGeneID() {
    return geneID;
  }

  public String getGeneSymbol() {
    return geneSymbol;
  }

  public String toString() {
    return getGeneSymbol() + " [" + getGeneID() + "]";
  }

  public int hashCode() {
    if (fHashCode == 0) {
      int result = 23;
      result = HashCodeGenerator.hash(result, geneID);
      fHashCode = result;
    }
    return fHashCode;
  }

  public boolean equals(Object obj) {
    if (obj instanceof Gene) {
      return getGeneID() == ((Gene) obj).getGeneID();
    }
    return false;
  }
}
