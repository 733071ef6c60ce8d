/*
 * Computes the mean, median, standard deviation, interquartile range, minimum and maximum of a
 * distribution once, in the constructor, by delegating each to Stats. The getters then only return
 * the stored numbers, so later changes to the array are not reflected.
 */
package pelbetor.ri.sirna.oga.stat;

import org.apache.commons.math.util.ResizableDoubleArray;

public class Statistics {

    private double mean, median, stddev, iqr, min, max;

    public Statistics(ResizableDoubleArray distribution) {
        mean = Stats.mean(distribution);
        median = Stats.median(distribution);
        stddev = Stats.stddev(distribution);
        iqr = Stats.iqr(distribution);
        min = Stats.min(distribution);
        max = Stats.max(distribution);
    }

    public double getMean() {
        return mean;
    }

    public double getMedian() {
        return median;
    }

    public double getStddev() {
        return stddev;
    }

    public double getInterQuartileRange() {
        return iqr;
    }

    public double getMax() { return max; }

    public double getMin() { return min; }
}
