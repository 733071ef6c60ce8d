/*
 * Base for the exclusion resolvers: a subclass decides, record by record, which ExclusionType
 * values apply. Calculation options pass through OGAAnalysisBase, and the verbose flag starts as
 * false.
 */
package pelbetor.ri.sirna.oga.exclude;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.OGAAnalysisBase;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;

import java.util.Set;

public abstract class AbstractExcludedSiRNAResolver extends OGAAnalysisBase implements ExcludedSiRNAResolverIF {
  private boolean verbose;

  public AbstractExcludedSiRNAResolver() {}

  public AbstractExcludedSiRNAResolver(CalculationOptions calculationOptions) {
    super(calculationOptions);
  }

  /**
   * An empty set leaves the record's type unchanged when AbstractSIRNASource merges the results of
   * all resolvers.
   */
  public abstract Set<ExclusionType> getExclusions(SIRNADataRecord siRNA);

  public boolean isVerbose() {
    return verbose;
  }

  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }
}
