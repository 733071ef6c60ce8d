package pelbetor.ri.sirna.oga.types;

/**
 * Methods of computing p-values, either per plate, over the full screen or merged across plates.
 */
public enum PValueType {
    /**
     * Individual plates normalized and pvalues calculated from the normalized data (typically uses the mean/sd of the plate to calculate the pvalue)
     */
    OGA_PLATE,
    OGA_REV_PLATE, //reversed hits

    /**
     * All plates normlized and pvalues calculated. The mean/sd used for the pvalues is the mean/sd of all data not just the plate
     */
    OGA_FULL,
    OGA_REV_FULL, //reversed hits

    /**
     * Individual plates normalized and pvalues calculated. The values are then merged across plates using the Stouffer method.
     */
    STOUFFER,
    /**
     * Up-hit counterpart of STOUFFER, in the same way the REV constants are reversed counterparts.
     */
    STOUFFERUPHIT,

    PREVIOUSPVALUE; // Import previous pvalues from the SilenceSelectTestCase

}
