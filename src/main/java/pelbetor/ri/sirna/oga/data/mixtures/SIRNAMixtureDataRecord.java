/*
 * A well record made of several siRNA components. The constructor leaves the superclass gene and
 * sequence fields null. setComponents must be called before getPrimaryGene, getSequence or
 * getVendor, because those methods read the gene mixture, the sequence mixture and the component
 * set it fills. The replicate term used to group records is built from these mixture-based values.
 */
package pelbetor.ri.sirna.oga.data.mixtures;

import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.PlateCoordinate;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.types.ReplicateRuleType;

import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** A data record in which there are multiple siRNA/vendor per well
 *
 */
public class SIRNAMixtureDataRecord extends SIRNADataRecord implements Iterable<SIRNAMixtureComponent> {

    public SIRNAMixtureDataRecord(PlateCoordinate plateCoordinate, int rnaiID, String compoundID, int substanceID,
                                  double value){
        // The four nulls are the gene and sequence data, which this class supplies from
        // setComponents instead.
        super(plateCoordinate,rnaiID,compoundID,substanceID,null,null,null,null,value);
    }

    /** Specifies multi-component composition of a record */
    public void setComponents(Collection<SIRNAMixtureComponent> components, GeneMixture geneMixture){
        // Each call replaces the previous components instead of adding to them.
        this.components.clear();
        this.components.addAll(components);
        // Equal sequences shared by several components are kept once.
        Set<String> sequences=new HashSet<String>();
        for (SIRNAMixtureComponent component:components){
            sequences.add(component.getSequence());
        }
        this.geneMixture = geneMixture;
        this.sequenceMixture = new TriggerSequenceMixture(sequences);
    }

    @Override public String generateReplicateTerm(ReplicateRuleType replicateRuleType){
        // For example, BYVENDORSEQUENCE with vendor "V" gives "V:" followed by the sequences
        // joined with '$'.
        switch (replicateRuleType){
            case BYROOT: return getRoot()+"";
            case BYSEQUENCE: return getSequence();
            case BYVENDORSEQUENCE: return getVendor()+":"+getSequence();
            // getPrimaryGene returns the gene mixture, so this uses the mixture ID.
            case BYGENEANDSEQUENCE: return getPrimaryGene().getGeneID()+":"+getSequence();
            default: return getSiRNAID()+"";
        }
    }

    public Set<Gene> getOtherOnTargetGenes(){
        return super.getOtherOnTargetGenes();
    }

    public Gene getPrimaryGene(){
        return this.geneMixture;
    }

    public String getSequence(){
        return sequenceMixture.toString();
    }

    /**
     * Takes the vendor of the first component given; with no components this throws.
     */
    public String getVendor(){
        return Iterators.get(components.iterator(),0).getVendor();
    }

    public Iterator<SIRNAMixtureComponent> iterator(){
        return components.iterator();
    }

    /**
     * Insertion order is kept, so the first component given supplies getVendor. Duplicates are
     * removed only when they are the same instance.
     */
    private Set<SIRNAMixtureComponent> components = new LinkedHashSet<SIRNAMixtureComponent>();
    private TriggerSequenceMixture sequenceMixture;
    private GeneMixture geneMixture;
}
