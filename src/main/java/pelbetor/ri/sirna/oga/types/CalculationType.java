/*
 * Declares the five calculation kinds as constants, from OGA to PVALUE.
 */
package pelbetor.ri.sirna.oga.types;

public enum CalculationType {
    OGA,CENSORFLAG,RANK,ZSCORE,PVALUE;
}
