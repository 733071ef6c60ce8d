/*
 * Defines the contract for reporting which exclusion kinds apply to a single record, plus a
 * verbose switch. The implementations shown return an empty set when nothing applies.
 */
package pelbetor.ri.sirna.oga.exclude;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;

import java.util.Set;

public interface ExcludedSiRNAResolverIF {
  public Set<ExclusionType> getExclusions(SIRNADataRecord siRNA);
  public boolean isVerbose();
  public void setVerbose(boolean b);
  
}
