/*
 * Flags a record as BLANK_CONTROL when the column of its plate coordinate is one of a set of
 * control-well columns. The row is not considered.
 */
package pelbetor.ri.sirna.oga.exclude;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;

import java.util.HashSet;
import java.util.Set;

public class ExcludedByWell extends AbstractExcludedSiRNAResolver implements ExcludedSiRNAResolverIF {
  private Set<Integer> controlWellColumns;
  
  public ExcludedByWell(CalculationOptions calculationOptions) {
    this(null, calculationOptions);
  }
  /**
   * A null set selects the default columns 1, 2, 23 and 24; a given set is stored as is. For
   * example, with the defaults a record in column 23 gets BLANK_CONTROL, while one in column 3
   * gets an empty set.
   */
  public ExcludedByWell(Set<Integer> controlWellColumns, CalculationOptions calculationOptions) {
    super(calculationOptions);
    if (controlWellColumns == null) {
      // default control well columns
      controlWellColumns = new HashSet();
      controlWellColumns.add(1);
      controlWellColumns.add(2);
      controlWellColumns.add(23);
      controlWellColumns.add(24);
      this.controlWellColumns = controlWellColumns;
    } else {
      this.controlWellColumns = controlWellColumns; 
    }
  }

  @Override
  public Set<ExclusionType> getExclusions(SIRNADataRecord siRNA) {
    Set<ExclusionType> exclusions = new HashSet<ExclusionType>();
    int column = siRNA.getPlateCoordinate().getColumn();
    if (controlWellColumns != null && controlWellColumns.contains(column)) {
      exclusions.add(ExclusionType.BLANK_CONTROL);
    }
    return exclusions;
  } 
}
