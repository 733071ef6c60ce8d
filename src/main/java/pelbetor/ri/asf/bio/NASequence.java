package pelbetor.ri.asf.bio;

/**
 * A nucleic acid sequence.
 */
public class NASequence {
    private static final String BASES = "ACGTUNacgtun";
    /**
     * Lines up with BASES letter by letter, so the complement of BASES.charAt(i) is
     * COMPLEMENTS.charAt(i); U also pairs with A.
     */
    private static final String COMPLEMENTS = "TGCAANtgcaan";

    private final String sequence;

    public NASequence(String sequence) {
        this.sequence = sequence;
    }

    /**
     * Reversed, with each base replaced by its DNA complement; other letters are kept.
     */
    public NASequence reverseComplement() {
        StringBuilder sb = new StringBuilder(sequence.length());
        // Walking from the end reverses and complements in one pass, e.g. "ACGU" gives "ACGT".
        for (int i = sequence.length() - 1; i >= 0; i--) {
            char base = sequence.charAt(i);
            int index = BASES.indexOf(base);
            sb.append(index < 0 ? base : COMPLEMENTS.charAt(index));
        }
        return new NASequence(sb.toString());
    }

    public String toString() {
        return sequence;
    }
}
