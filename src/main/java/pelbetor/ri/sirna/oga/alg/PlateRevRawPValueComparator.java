/*
 * Orders replicate sets by the reverse plate-level raw p-value of each set's first siRNA record,
 * lower values first.
 */
package pelbetor.ri.sirna.oga.alg;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.types.PValueType;

import java.util.Comparator;

class PlateRevRawPValueComparator implements Comparator
{
    final StandardReferenceSetGenerator owner; 
    PlateRevRawPValueComparator(StandardReferenceSetGenerator owner) {
        this.owner = owner;
    }

    public int compare(Object t1, Object t2)
    {
        Replicates replicates1 = (Replicates)t1;
        Replicates replicates2 = (Replicates)t2;

        SIRNADataRecord siRNA1 = replicates1.getFirstSIRNADataRecord();
        SIRNADataRecord siRNA2 = replicates2.getFirstSIRNADataRecord();

        // Uses the reverse plate type with raw rather than corrected p-values.
        double rawPValueRev1 = siRNA1.getPValue(PValueType.OGA_REV_PLATE).getRawPValue();
        double rawPValueRev2 = siRNA2.getPValue(PValueType.OGA_REV_PLATE).getRawPValue();

        // Double.compare keeps NaN values last.
        return Double.compare(rawPValueRev1, rawPValueRev2);
    }
}
