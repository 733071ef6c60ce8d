/*
 * Marks a record as MASKED when its compound ID is non-empty and appears in the set given at
 * construction. Otherwise it returns an empty set.
 */
package pelbetor.ri.sirna.oga.exclude;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.util.ExtString;

import java.util.HashSet;
import java.util.Set;

public class CompoundMasking extends AbstractExcludedSiRNAResolver {
  private Set<String> maskedCompoundIDs;


  public CompoundMasking(Set<String> maskedCompoundIDs) {
    // The caller's set is stored directly, so later changes the caller makes to it affect which
    // records are masked.
    this.maskedCompoundIDs = maskedCompoundIDs; 
  }

  @Override
  public Set<ExclusionType> getExclusions(SIRNADataRecord siRNA) {
    Set<ExclusionType> exclusions = new HashSet();
    if (ExtString.hasLength(siRNA.getCompoundID())&& maskedCompoundIDs.contains(siRNA.getCompoundID())) {
      exclusions.add(ExclusionType.MASKED);
    }
    return exclusions; 
  } 
  
}
