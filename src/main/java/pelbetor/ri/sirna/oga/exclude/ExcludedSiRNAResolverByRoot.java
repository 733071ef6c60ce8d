/*
 * Excludes records whose root number is in a set that starts empty and grows only through the two
 * add methods. Until one of them is called, no record is excluded. Additions accumulate across
 * calls, and duplicate roots collapse into one entry.
 */
package pelbetor.ri.sirna.oga.exclude;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.util.ExtString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ExcludedSiRNAResolverByRoot extends AbstractExcludedSiRNAResolver {
  private Set<Integer> excludedRoots ;


  public ExcludedSiRNAResolverByRoot(CalculationOptions calculationOptions) {
    super(calculationOptions); 
    excludedRoots = new HashSet<Integer>(); 
  }

  @Override
  public Set<ExclusionType> getExclusions(SIRNADataRecord siRNA) {
    Set<ExclusionType> exclusions = new HashSet();
    // The record's root is looked up by Integer equality against the collected roots.
    if (excludedRoots.contains(siRNA.getRoot())) {
      exclusions.add(ExclusionType.EXCLUDED);
    }
    return exclusions; 
  }

  /**
   * Reads one candidate root per line. Blank lines and lines that ExtString does not accept as
   * integers are skipped rather than failing the whole file.
   */
  public void addExcludedRootsNumberByFile(File excludedRootsFile) throws IOException {
    BufferedReader reader = new BufferedReader(new FileReader(excludedRootsFile)); 
    String line;
    while ((line = reader.readLine()) != null) {
      if (ExtString.hasTrimmedLength(line) && ExtString.isAInteger(line)) {
        excludedRoots.add(ExtString.toInteger(line)); 
      }
    } 
    reader.close();
  }

  public void addExcludedRootsNumber(Integer excludedRoot) {
    excludedRoots.add(excludedRoot); 
  }

}
