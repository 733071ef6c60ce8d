/*
 * Exposes fixed Gene constants, each built from a numeric ID and a symbol, as shared static finals
 * so other code can refer to these genes without creating new instances.
 */
package pelbetor.ri.sirna.oga.data;

public class SpecialGenes {

    public static final Gene COPB2 = new Gene(512214L, "COPB2");
    public static final Gene IK = new Gene(593745L, "IK");
    public static final Gene KIF11 = new Gene(593994L, "KIF11");
    public static final Gene KPNB1 = new Gene(593999L, "KPNB1");
    public static final Gene PLK1 = new Gene(508975L, "PLK1");
    public static final Gene PLRG1 = new Gene(508983L, "PLRG1");
    public static final Gene POLR2A = new Gene(509046L, "POLR2A");
    public static final Gene PSMB3 = new Gene(509276L, "PSMB3");
    public static final Gene RBM8A = new Gene(512779L, "RBM8A");
    public static final Gene RPSA = new Gene(94072L, "RPSA");

}
