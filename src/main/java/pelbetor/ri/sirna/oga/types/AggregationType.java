/*
 * Declares the three aggregation choices as constants: MEAN, MEDIAN and NONE.
 */
package pelbetor.ri.sirna.oga.types;

public enum AggregationType {
    MEAN,MEDIAN,NONE;
}
