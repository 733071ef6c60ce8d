package pelbetor.ri.sirna.oga.data.mixtures;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/** Represents a set (mixture) of trigger sequences that are associated with a mixture of siRNAs
 */
public class TriggerSequenceMixture implements Iterable<String> {

    public TriggerSequenceMixture(Collection<String> triggerSequences){
        // Copies the input, so later changes to the caller's collection do not show here.
        this.triggerSequences=new HashSet<String>(triggerSequences);
    }

    public Set<String> getTriggerSequences(){
        return triggerSequences;
    }

    public String toString(){
        // Sequences are joined with '$' in hash-set order, so equal sets of strings need not give
        // the same text across runs.
        return StringUtils.join(triggerSequences,'$');
    }

    public Iterator<String> iterator(){
        return getTriggerSequences().iterator();
    }

    private Set<String> triggerSequences;
}
