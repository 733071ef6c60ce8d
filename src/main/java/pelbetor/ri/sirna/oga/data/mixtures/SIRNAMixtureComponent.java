/*
 * Holds one siRNA component of a mixture well, with every field fixed by the constructor. The
 * compound ID is derived from root and lot, and the type is always TARGETING. Identity comes from
 * a random UUID made per instance, so two components built from identical arguments are still
 * unequal. This keeps such components as separate entries in the component set of
 * SIRNAMixtureDataRecord.
 */
package pelbetor.ri.sirna.oga.data.mixtures;

import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.types.SIRNAType;
import pelbetor.ri.util.HashCodeGenerator;

import java.util.Set;
import java.util.UUID;

/** Represents a component of an SIRNAMixtureDataRecord
 */
public class SIRNAMixtureComponent {

    public SIRNAMixtureComponent(int rnaiID, String vendor, int root, int lot, int substanceID, Gene primaryGene, Set<Gene> otherGenes, String sequence){
        this.rnaiID=rnaiID;
        this.vendor = vendor;
        // For example, root 123 and lot 4 give "123#4".
        this.compoundID = root+"#"+lot;
        this.root=root;
        this.lot=lot;
        this.substanceID = substanceID;
        this.primaryGene = primaryGene;
        // The given set is stored as is, so later changes to it show through getOtherGenes.
        this.otherGenes = otherGenes;
        this.sequence = sequence;
        this.type = SIRNAType.TARGETING;
    }

    @Override public int hashCode(){
        // The hash is cached after its first computation; internalID never changes, so the cached
        // value stays valid.
        if (fHashCode==0){
            int result=23;
            result=HashCodeGenerator.hash(result,internalID);
            fHashCode=result;
        }
        return fHashCode;
    }

    @Override public boolean equals(Object obj){
        if (obj instanceof SIRNAMixtureComponent){
            // Only internalID is compared, and each instance creates its own UUID string.
            return ((SIRNAMixtureComponent)obj).internalID==this.internalID;
        }
        return false;
    }

    public int getRnaiID(){
        return rnaiID;
    }

    public String getVendor(){
        return vendor;
    }

    /** Returns compound ID (root#lot)
     */
    public String getCompoundID(){
        return compoundID;
    }

    public int getRoot() {
        return root;
    }

    public int getLot(){
        return lot;
    }

    public int getSubstanceID(){
        return substanceID;
    }

    public Gene getPrimaryGene(){
        return primaryGene;
    }

    public Set<Gene> getOtherGenes(){
        return otherGenes;
    }

    public String getSequence(){
        return sequence;
    }

    public SIRNAType getType(){
        return type;
    }

    private String internalID = UUID.randomUUID().toString();
    private int rnaiID;
    private String vendor;
    private String compoundID;
    private int root;
    private int lot;
    private int substanceID;
    private Gene primaryGene;
    private Set<Gene> otherGenes;
    private String sequence;
    private SIRNAType type;
    private int fHashCode;
}
