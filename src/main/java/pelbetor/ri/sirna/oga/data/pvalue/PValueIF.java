package pelbetor.ri.sirna.oga.data.pvalue;

import pelbetor.ri.sirna.oga.types.PValueType;

/**
 Interface for storing, corrected, and monotonized p-values
 */
public interface PValueIF {

    /** Returns the type of p-value
     */
    public PValueType getPValueType();


    /** Returns raw p-value
     */
    public double getRawPValue();


    /** Returns rank of the p-value for this p-value type, relative to other p-values
     */
    public double getPValueRank();

    /** Returns the corrected p-value
     */
    public double getCorrectedPValue();


    /** Returns the corrected, monotonized p-value
     */
    public double getMonotonizedCorrectedPValue();

}
