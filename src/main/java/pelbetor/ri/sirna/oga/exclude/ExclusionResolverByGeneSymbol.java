/*
 * Excludes a record when its primary gene symbol fully matches any regular expression in a list
 * that is filled through addExcludedGeneSymbolPattern. With no patterns, a null record or a null
 * symbol, the result is an empty set.
 */
package pelbetor.ri.sirna.oga.exclude;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class ExclusionResolverByGeneSymbol extends AbstractExcludedSiRNAResolver {

  private List<Pattern> excludedPatterns; 


  public ExclusionResolverByGeneSymbol(CalculationOptions calculationOptions) {
    super(calculationOptions);
    excludedPatterns = new ArrayList<Pattern>(); 
  }

  @Override
  public Set<ExclusionType> getExclusions(SIRNADataRecord siRNA) {
    Set<ExclusionType> exclusions = new HashSet<ExclusionType>(); 
    if (siRNA == null) return exclusions; 
  
    if (siRNA.getPrimaryGene().getGeneSymbol() == null) return exclusions;
    
    for (Pattern excludedPattern: excludedPatterns) {
      // matches() requires the whole symbol to match, not a substring. With "RPL\\w*", "RPL11"
      // matches but "XRPL11" does not. Further matches only re-add the same value to the set.
      if (excludedPattern.matcher(siRNA.getPrimaryGene().getGeneSymbol()).matches()) {
        exclusions.add(ExclusionType.EXCLUDED);
      }
    }
    return exclusions;
  }

  public void addExcludedGeneSymbolPattern(String excludedGeneSymbolPattern) {
    // Patterns are compiled when added, so an invalid expression throws here rather than later
    // during getExclusions.
    excludedPatterns.add(Pattern.compile(excludedGeneSymbolPattern));
  }

}
