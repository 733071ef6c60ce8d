package pelbetor.ri.sirna.oga;

/**
 * This class holds constants that may be referenced by various Java classes.
 */

public class Constants {

    /**
     * The version of the OGA Analysis.
     */
    public static String OGA_ANALYSIS_VERSION = "2.5";

    /**
     * The name of the experiment pool for the siRNA source database.
     */
    public static String SIRNA_POOL = "SIRNA";
    
    /**
     * The name of the experiment pool for the siRNA Index database.
     */
    public static String RNAI_INDEX_POOL = "RNAI_INDEX";
    
    /**
     * The name of the experiment pool for the RDHBIO database.
     */
    public static String RDHBIO_POOL = "RDHBIO";
    
}
