/*
 * Presets the gene-symbol resolver with eight prefix patterns. Each pattern matches a symbol made
 * of the given letters followed only by word characters, so "PSM\\w*" matches "PSMA1". More
 * patterns can still be added after construction.
 */
package pelbetor.ri.sirna.oga.exclude;

import pelbetor.ri.sirna.oga.CalculationOptions;

public class OncologyDefaultExclusionResolverByGeneSymbol  extends ExclusionResolverByGeneSymbol {

  public OncologyDefaultExclusionResolverByGeneSymbol(CalculationOptions calculationOptions) {
    super(calculationOptions);
    addExcludedGeneSymbolPattern("RPL\\w*"); 
    addExcludedGeneSymbolPattern("RPS\\w*");
    addExcludedGeneSymbolPattern("PRPF\\w*");
    addExcludedGeneSymbolPattern("PSM\\w*");
    addExcludedGeneSymbolPattern("EIF\\w*");
    addExcludedGeneSymbolPattern("POLR2\\w*");
    addExcludedGeneSymbolPattern("CCT\\w*");
    addExcludedGeneSymbolPattern("COP\\w*"); 
  }


}
