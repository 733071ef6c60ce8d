/*
 * Collects per-experiment CalculationResult objects for one analysis run, together with the siRNA
 * source, the options and the person record of who analyzed it. Results are created and registered
 * through createCalculationResult and kept in a LinkedHashMap, so iteration and getExperimentNames
 * follow creation order. Gene lists are built by walking each result's summaries into a
 * LinkedHashSet, which drops duplicates while keeping first-seen order. Start and end times are
 * null until setStartTime and setEndTime stamp them with the current clock.
 */
package pelbetor.ri.sirna.oga.results;

import pelbetor.ri.ldap.PersonRecordIF;
import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalculationResults implements Iterable<CalculationResult> {
    private SIRNASourceIF siRNASource;
    private CalculationOptions calculationOptions;
    private Map<String, CalculationResult> calculationResultExperimentNameMap;

    private PersonRecordIF analyzedBy;

    private Date startTime, endTime;

    public CalculationResults(SIRNASourceIF siRNASource, CalculationOptions calculationOptions,
                              PersonRecordIF analyzedBy) {
        this.siRNASource = siRNASource;
        this.calculationOptions = calculationOptions;
        this.analyzedBy = analyzedBy;
        calculationResultExperimentNameMap = new LinkedHashMap<String, CalculationResult>();
    }

    /**
     * Creating a result under a name already in use replaces the earlier result. Because
     * LinkedHashMap does not reorder re-inserted keys, the name keeps its original position in
     * iteration order.
     */
    public CalculationResult createCalculationResult (String experimentName) {
        CalculationResult calculationResult = new CalculationResult(experimentName);
        calculationResultExperimentNameMap.put(calculationResult.getExperimentName(), calculationResult);
        return calculationResult;
    }

    public Set<String> getExperimentNames() {
        return calculationResultExperimentNameMap.keySet();
    }

    public PersonRecordIF getAnalyzedBy() {
        return analyzedBy;
    }

    public CalculationResult getCalculationResult(String experimentName) {
        return calculationResultExperimentNameMap.get(experimentName);
    }

    /**
     * Example: experiment A holds genes G1 and G2 and experiment B holds G2 and G3, which gives
     * the list G1, G2, G3. Order within one experiment follows that result's HashMap iteration.
     */
    public List<Gene> getGenes() {
        Set<Gene> genes = new LinkedHashSet<Gene>();
        for (CalculationResult calculationResult : this) {
            for (GeneSummary geneSummary: calculationResult) {
                genes.add(geneSummary.getGene());
            }
        }
        return new ArrayList<Gene>(genes);
    }

    public List<Gene> getGenes(String experimentName) {
        // An experiment name that was never created yields null here, and the loop below then
        // throws NullPointerException.
        CalculationResult calculationResult = calculationResultExperimentNameMap.get(experimentName);
        Set<Gene> genes = new LinkedHashSet<Gene>();
        for (GeneSummary geneSummary: calculationResult) {
            genes.add(geneSummary.getGene());
        }
        return new ArrayList<Gene>(genes);
    }

    /**
     * Iterates over the calculation results in experiment insertion order.
     *
     * @return Returns an iterator of CalculationResult objects.
     */
    public Iterator<CalculationResult> iterator() {
        return calculationResultExperimentNameMap.values().iterator();
    }

    public CalculationOptions getCalculationOptions() {
        return calculationOptions;
    }

    public SIRNASourceIF getSiRNASource() {
        return siRNASource;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime() {
        this.endTime = new Date();
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime() {
        this.startTime = new Date();
    }
}
