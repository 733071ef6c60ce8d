/*
 * Represents a mixture of genes as one Gene, identified by its own integer mixture ID instead of a
 * real gene ID. The member genes are kept in a set ordered and deduplicated by gene ID, and that
 * ordering drives the symbol string, the hash and membership tests. Equality and hashing depend
 * only on the set of member gene IDs, never on the mixture ID, so two mixtures with different IDs
 * but the same genes compare equal.
 */
package pelbetor.ri.sirna.oga.data.mixtures;

import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.util.HashCodeGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a set of associated gene ID's
 */
public class GeneMixture extends Gene implements Iterable<Gene>{

    public GeneMixture(int geneMixtureID, Collection<Gene> genes){
        // The getGeneID and getGeneSymbol methods are overridden below, so they do not read the
        // values passed here.
        super(0L,null);
        this.geneMixtureID=geneMixtureID;

        // Genes are compared by gene ID only, so two Gene objects with the same ID collapse into
        // one entry, and contains() in equals and equivalent matches by ID.
        this.genes = new TreeSet<Gene>(new Comparator(){
            public int compare(Object t1,Object t2){
                Gene g1 = (Gene)t1;
                Long geneID1=g1.getGeneID();
                Gene g2 = (Gene)t2;
                Long geneID2=g2.getGeneID();
                return geneID1.compareTo(geneID2);
            }
        });
        this.genes.addAll(genes);
    }

    @Override public long getGeneID(){
        return geneMixtureID;
    }

    @Override public String getGeneSymbol(){
        List<String> symbols = new ArrayList<String>();
        for (Gene gene:genes){
            symbols.add(gene.getGeneSymbol());
        }
        // Symbols follow gene ID order, e.g. genes 12 "A" and 5 "B" give "B,A".
        return StringUtils.join(symbols,',');
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder(geneMixtureID+":");
        for (Gene g:genes){
            sb.append(" "+g.toString());
        }
        return sb.toString();
    }

    @Override
    public int hashCode(){
        // Zero means not yet computed, so a hash that really is 0 is recomputed on every call.
        if (fHashCode==0){
            int result=23;
            Set<Long> geneIDs = new TreeSet<Long>();
            for (Gene gene:genes){
                geneIDs.add(gene.getGeneID());
            }
            // With member IDs 12 and 5 the hashed string is "5,12", the same whatever order the
            // genes were given in.
            result=HashCodeGenerator.hash(result,StringUtils.join(geneIDs,','));
            fHashCode=result;
        }
        return fHashCode;
    }

    @Override
    public boolean equals(Object obj){

        if (obj instanceof GeneMixture){
            GeneMixture other=(GeneMixture)obj;

            if (genes.size()!=other.genes.size()) return false;
            for (Gene g:this){
                if (!other.genes.contains(g)) return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public Iterator<Gene> iterator(){
        return genes.iterator();
    }

    /**
     * Both checks match genes by ID through the set's comparator.
     */
    public boolean equivalent(Set<Gene> tGenes){
        if (tGenes.size()!=genes.size()) return false;
        for (Gene g:tGenes){
            if (!genes.contains(g)) return false;
        }
        return true;
    }

    public int getGeneMixtureID(){
        return geneMixtureID;
    }

    private int geneMixtureID;
    private Set<Gene> genes;
}
