package pelbetor.ri.sirna.oga.data.pvalue;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.types.PValueType;

import java.util.Map;

/**
 Implements bookkeeping for p-values
 */

public abstract class AbstractPValue implements PValueIF {

    public AbstractPValue(SIRNADataRecord siRNA, PValueType pValueType){
        this.siRNA=siRNA;
        this.pValueType =pValueType;
        // NaN marks a value not yet computed.
        this.pValue= Double.NaN;
        this.correctedPValue= Double.NaN;
    }

    public AbstractPValue(SIRNADataRecord siRNA, PValueType pValueType, double pvalue){
        this(siRNA,pValueType);
        this.pValue=pvalue;
    }

    /** Returns the type of p-value
     */
    public PValueType getPValueType(){
        return pValueType;
    }

    /*
     * Returns the raw p-value
     */
    public double getRawPValue(){
        return pValue;
    }

    /** Sets the raw p-value
     */
    protected void setRawPValue(double pValue){
        this.pValue=pValue;
    }

    /** Set the corrected p-value, returns the previous value
     */
    public double setCorrectedPValue(double correctedPValue){
        // Returns the old value, which is NaN if none was set before.
        double currValue=this.correctedPValue;
        this.correctedPValue=correctedPValue;
        return currValue;
    }

    /** Returns the corrected p-value
     */
    public double getCorrectedPValue(){
        return correctedPValue;
    }

    /** Return the monotonized corrected p-value
     */
    public double getMonotonizedCorrectedPValue(){
        // Stays 0.0 until a monotonizer sets it.
        return monotonizedCorrectedPValue;
    }

    /** Set the monotonized corrected p-value
     */
    public void setMonotonizedCorrectedPValue(double monotonizedCorrectedPValue){
        this.monotonizedCorrectedPValue=monotonizedCorrectedPValue;
    }

    /** Sets the rank of the p-value for this p-value type
     */
    public void setPValueRank(double pValueRank){
        this.pValueRank=pValueRank;
    }

    /** Returns the rank of the rawPValue
     */
    public double getPValueRank(){
        return pValueRank;
    }

    /** Returns the siRNA with which the p-value is associated
     */
    public SIRNADataRecord getSiRNA(){
        return siRNA;
    }


    /** Corrects the raw p-value as rawPValue * (number of ranks) / rank of the raw p-value
     */
    public void calculateCorrectedPValue(Map<Double, Integer> ranks){

        // Throws if this raw p-value has no entry in the map.
        double rank=ranks.get(getRawPValue());
        // With 100 distinct raw p-values and rank 5, a raw p-value of 0.01 becomes 0.01*100/5 =
        // 0.2; this can exceed 1.
        double corrPValue=(getRawPValue()*ranks.size())/rank;
        setCorrectedPValue(corrPValue);
    }


    private SIRNADataRecord siRNA;
    private PValueType pValueType;
    private double pValue;
    private double correctedPValue;
    private double monotonizedCorrectedPValue;  // corrected p-value that is monotonized by p-value
    private double pValueRank;

}
