/*
 * A concrete p-value whose raw value is set at construction, with all bookkeeping inherited from
 * AbstractPValue.
 */
package pelbetor.ri.sirna.oga.data.pvalue;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.types.PValueType;

/** A simple p-value implementation
 */
public class PValue extends AbstractPValue implements PValueIF {

    public PValue(SIRNADataRecord siRNA, PValueType pvalueType, double rawPValue){
        super(siRNA,pvalueType,rawPValue);
    }
}
