/*
 * Declares four replicate rule constants, none with fields or methods.
 */
package pelbetor.ri.sirna.oga.types;

public enum ReplicateRuleType {
    BYROOT,BYSEQUENCE,BYGENEANDSEQUENCE,BYVENDORSEQUENCE;
}
