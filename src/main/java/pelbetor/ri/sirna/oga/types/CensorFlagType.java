/*
 * Declares three censor flag values: TOXIC, GROWTH_PROMOTER and NORMAL.
 */
package pelbetor.ri.sirna.oga.types;

public enum CensorFlagType {
    TOXIC,
    GROWTH_PROMOTER,
    NORMAL;
}
