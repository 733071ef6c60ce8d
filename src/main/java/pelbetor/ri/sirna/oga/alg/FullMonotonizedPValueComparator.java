/*
 * Orders replicate sets by the full-level monotonized corrected p-value of each set's first siRNA
 * record, lower values first.
 */
package pelbetor.ri.sirna.oga.alg;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.types.PValueType;

import java.util.Comparator;

class FullMonotonizedPValueComparator implements Comparator
{
    final StandardReferenceSetGenerator owner; 
    FullMonotonizedPValueComparator(StandardReferenceSetGenerator owner) {
        this.owner = owner;
    }

    public int compare(Object t1, Object t2)
    {
        // Any argument that is not a Replicates throws ClassCastException here.
        Replicates replicates1 = (Replicates)t1;
        Replicates replicates2 = (Replicates)t2;

        SIRNADataRecord siRNA1 = replicates1.getFirstSIRNADataRecord();
        SIRNADataRecord siRNA2 = replicates2.getFirstSIRNADataRecord();

        double pValue1 = siRNA1.getPValue(PValueType.OGA_FULL).getMonotonizedCorrectedPValue();
        double pValue2 = siRNA2.getPValue(PValueType.OGA_FULL).getMonotonizedCorrectedPValue();

        // Double.compare puts NaN after every number and -0.0 before 0.0, so the ordering stays
        // total.
        return Double.compare(pValue1, pValue2);
    }
}
