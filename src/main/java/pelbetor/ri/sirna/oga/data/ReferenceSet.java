/*
 * Collects the replicate groups that form a reference population and derives statistics over their
 * mean-aggregated POC values. Statistics are built lazily on first request and then cached.
 * Replicates added afterwards are not reflected until calculateStatistics runs again.
 */
package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.stat.Statistics;
import pelbetor.ri.sirna.oga.types.AggregationType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math.util.ResizableDoubleArray;

public class ReferenceSet implements Iterable<Replicates>{

    private List<Replicates> replicates = new ArrayList<Replicates>();
    private Statistics replicateAggregatedPOCStatistics;

     public void addReplicates(Replicates replicates){
        this.replicates.add(replicates);
    }

    public List<Replicates> getReplicates(){
        return replicates;
    }

    /**
     * Takes one value per Replicates, its POC aggregated by MEAN, and replaces any earlier
     * statistics.
     */
    public void calculateStatistics(){
        ResizableDoubleArray values = new ResizableDoubleArray();
        for(Replicates replicates: getReplicates()) {
            values.addElement(replicates.getAggregatedPOC(AggregationType.MEAN));
        }
        replicateAggregatedPOCStatistics = new Statistics(values);
    }
    public Statistics getAggregatedPOCStatistics(){
        if(replicateAggregatedPOCStatistics == null){
            calculateStatistics();
        }
        return replicateAggregatedPOCStatistics;
    }

    /**
     * Counts Replicates groups, not individual records.
     */
    public int size(){
        return getReplicates().size();
    }

    public Iterator<Replicates> iterator() {
        return getReplicates().iterator();
    }

}
