package pelbetor.ri.sirna.oga.data.pvalue;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.util.ExtArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/** Creates monotonic corrected p-values for a set of siRNA by p-value
 */

public class PValueMonotonizer {

    public PValueMonotonizer(PValueType pValueType){
        this.pValueType=pValueType;
    }

    public void monotonize(Collection<Replicates> replicates){

        List<SIRNADataRecord> siRNAs = new ArrayList<SIRNADataRecord>();
        // Records from all replicate groups go into one list, so monotonization runs over all of
        // them together.
        for (Replicates r:replicates){
            siRNAs.addAll(r.getSIRNADataRecords());
        }
        monotonize(siRNAs);
    }

    /** Using corrected p-values, creates monotonic corrected p-values
     */
    public void monotonize(List<SIRNADataRecord> siRNAs){

        // Sort the siRNAs by decreasing p-value. Note, since a greater pValue has less right to be considered 
        //  significant, we are sorting in order of least to most
        List<SIRNADataRecord> sortedSiRNAs = ExtArray.sort(siRNAs,new Comparator(){
            public int compare(Object obj1,Object obj2){
                SIRNADataRecord siRNA1 = (SIRNADataRecord)obj1;
                SIRNADataRecord siRNA2 = (SIRNADataRecord)obj2;
                double pValue1=siRNA1.getPValue(pValueType).getRawPValue();
                double pValue2=siRNA2.getPValue(pValueType).getRawPValue();
                // The negation sorts from largest raw p-value to smallest.
                return -Double.compare(pValue1,pValue2);
            }
        });


        // Here we set the first monotonized corrected p-value based on limiting its value to 1
        SIRNADataRecord siRNA_1 = sortedSiRNAs.get(0);
        // The cast assumes every p-value of this type comes from AbstractPValue; a list with no
        // records throws at the get above.
        AbstractPValue pValue_1 = (AbstractPValue)siRNA_1.getPValue(pValueType);
        double pValueCorr_1 = pValue_1.getCorrectedPValue();
        // Only the largest raw p-value is capped at 1; later values are capped by the previous
        // value, so none goes above 1.
        if (pValueCorr_1>1.0){
            pValue_1.setMonotonizedCorrectedPValue(1.0);
        } else {
            pValue_1.setMonotonizedCorrectedPValue(pValueCorr_1);
        }



        for (int i=1; i<sortedSiRNAs.size(); i++){

            SIRNADataRecord siRNA_nMINUS1 = sortedSiRNAs.get(i-1);
            SIRNADataRecord siRNA_n = sortedSiRNAs.get(i);

            AbstractPValue pValue_nMINUS1 = (AbstractPValue)siRNA_nMINUS1.getPValue(pValueType);
            AbstractPValue pValue_n = (AbstractPValue)siRNA_n.getPValue(pValueType);
            // The previous monotonized value is read, not its corrected value, so each cap carries
            // forward, e.g. corrected 0.8, 0.9, 0.5 give 0.8, 0.8, 0.5.
            double pValueCorr_nMINUS1 =pValue_nMINUS1.getMonotonizedCorrectedPValue();
            double pValueCorr_n =pValue_n.getCorrectedPValue();


            if (pValueCorr_n>pValueCorr_nMINUS1){

                // Keep the sequence non-increasing: cap at the previous monotonized corrected p-value
                pValue_n.setMonotonizedCorrectedPValue(pValueCorr_nMINUS1);
            
            } else {

                // Otherwise the corrected p-value is used as is
                pValue_n.setMonotonizedCorrectedPValue(pValueCorr_n);
            }
        }
    }

    private PValueType pValueType;
}
