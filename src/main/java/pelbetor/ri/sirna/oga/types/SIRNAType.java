package pelbetor.ri.sirna.oga.types;

import java.util.HashSet;
import java.util.Set;

public enum SIRNAType {
    TARGETING,

    /**
     * The sirna targets the gene it was designed for but has been selected against/excluded for some criteria. Typically a stage 1 selection.
     */
    TARGETING_STAGE1_EXCLUDED,

    /**
     * The sirna was removed from the set of current interest. The sirna is probably bogus.
     */
    REMOVED,

    NONTARGETING_CONTROL, /** Some time 1 knockdowns are non-targeting**/
    EXCLUDED, /** generic excluded, used for stage 1**/
    /**
     * The sirna is a nontargeting sirna and has been selected against/excluded for some criteria. Typically a stage 1 selection.
     */
    NONTARGETING_CONTROL_STAGE1_EXCLUDED,
    BLANK_CONTROL,
    INHIBITOR_SINGLETON, UNKNOWN;

    /**
     * Returns a new mutable set on each call, so callers may change it freely.
     */
    static public Set<SIRNAType> asSet(SIRNAType t1) {
        Set<SIRNAType> set = new HashSet<>();
        set.add(t1);
        return set;
    }
    /**
     * Passing the same constant twice gives a set of size one.
     */
    static public Set<SIRNAType> asSet(SIRNAType t1, SIRNAType t2) {
        Set<SIRNAType> set = new HashSet<>();
        set.add(t1);
        set.add(t2);
        return set;
    }
    /**
     * Varargs form for any number of types; no arguments give an empty set, and duplicates
     * collapse.
     */
    static public Set<SIRNAType> asSet(SIRNAType ... v) {
        Set<SIRNAType> set = new HashSet<>();
        for (SIRNAType tmp : v) {
            set.add(tmp);
        }
        return set;
    }
}
