package pelbetor.ri.sirna.oga.types;

/**
 * Data level a result is taken from; the constant order gives ordinal values, so only append new
 * constants.
 */
public enum LevelType {
    POC_MEDIAN_RANK,	//Median rank calculated within POC Full OGA data
    POC_RAW,		//Raw data within POC Full OGA Screen (compound may have several results)
    FULL,		//All modified OGA raw data (compound may have several results)
    PLATE,		//immediate raw experimental controlled values
    /**
     * Worked example: a raw rank X of 3 gives Y = 3/(1 + 3) = 0.75, so Y stays below 1 for any
     * positive X.
     */
    ZSCORE_RANK, //Rank of Zscores. zscore is with respect to Non targeting sirna's. You will have experimental X rank, where X is a non target. The real rank is calculated as Y = X/(1 + X). Y is returned.

    FULL_ZSCORE_RANK, //Zscores are fully normalized against non-targeting/blank controls across the entire screen
    FULL_REFSET_RANK, //Ranks are fully normalized across the entire screen excluding the FFS (fast followups)

    /**
     * Merged Raw pvalues across the entire screen excluding the FFS. Down hit p-values are calculated.
     * first stage 1 and fast follow ups are removed. Replicate duplicates are removed. Toxic and Growth promotes are removed.
     * zero values are NOT removed. a PLATE Normalized pvalues calculated and then merged, then pvalues are re-ranked.
     */
    RAWPVALUE_RANK_FULL,RAWUPHITPVALUE_RANK_FULL,
    /**
     * The trailing comma after the last constant is legal Java, so new constants can be appended
     * without editing this line.
     */
    PREDICTED_PLATE_REFSET, //Predicted Scores
    PREDICTED_FULL_REFSET, //Predicted ranks
}
