/*
 * Holds one experiment's gene summaries keyed by gene, plus a free-form map of named attribute
 * values. Summaries are read back either as a fresh list copy or by iterating the live map values.
 * In both cases the order is that of a HashMap and so is not defined.
 */
package pelbetor.ri.sirna.oga.results;

import pelbetor.ri.sirna.oga.data.Gene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalculationResult implements Iterable<GeneSummary> {
    private String experimentName;
    private Map<Gene, GeneSummary> geneSummaries;
    private Map<String, Object> attributes;


    public CalculationResult(String experimentName) {
        this.experimentName = experimentName;
        geneSummaries = new HashMap<Gene, GeneSummary>();
        attributes = new HashMap<String, Object>();
    }

    /**
     * Adds to the existing summaries rather than replacing them. A summary whose gene equals one
     * already stored overwrites it, so the last one seen for a gene wins.
     */
    public void setGeneSummary(Set<GeneSummary> geneSummaries) {
        for (GeneSummary geneSummary : geneSummaries) {
            this.geneSummaries.put(geneSummary.getGene(), geneSummary);
        }
    }

    public void setAttribute(String attributeName, Object attributeValue) {
        attributes.put(attributeName, attributeValue);
    }

    /**
     * Returns the attribute map's own key set rather than a copy, so removing a key through it
     * removes the attribute.
     */
    public Set<String> getAttributeKeys() {
        return attributes.keySet();
    }

    public List<GeneSummary> getGeneSummaries() {
        return new ArrayList<GeneSummary>(geneSummaries.values());
    }


    public String getExperimentName() {
        return experimentName;
    }

    public Object getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    /**
     * Iterates over this result's gene summaries.
     *
     * @return Returns an iterator of GeneSummary objects.
     */
    public Iterator<GeneSummary> iterator() {
        return geneSummaries.values().iterator();
    }
}
