/*
 * Static helpers for normal-distribution functions, descriptive statistics and ranking, mostly
 * thin wrappers over Commons-Math that accept plain arrays, ResizableDoubleArray or collections of
 * numeric values. The central calculation, calculateFullOGA, combines them: it turns the
 * aggregated ranks of a gene's other siRNAs into normsinv values, sums them and scales the sum.
 * Ranking uses natural ranking with NaN treated as the largest value and ties numbered in order of
 * appearance.
 */
package pelbetor.ri.sirna.oga.stat;

import pelbetor.ri.sirna.oga.data.NumericValueIF;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.replicates.ReplicateManager;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.SIRNAType;
import pelbetor.ri.stat.ExtSpecialFunctions;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math.stat.StatUtils;
import org.apache.commons.math.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math.stat.descriptive.rank.Median;
import org.apache.commons.math.stat.ranking.NaNStrategy;
import org.apache.commons.math.stat.ranking.NaturalRanking;
import org.apache.commons.math.stat.ranking.TiesStrategy;
import org.apache.commons.math.util.ResizableDoubleArray;

/*
* Statistical helpers built on Commons-Math and ExtSpecialFunctions.
*/

public class Stats {

    /**
     * Standard normal cumulative distribution function.
     *
     * @param X double
     * @return double
     */
    public static double normsdist(double X) {
        double T;

        // Both branches halve erffc of |X|/sqrt(2). For positive X the result is taken as the
        // complement 1 - T/2, so each side is evaluated from its own tail. Example: X = 0 takes
        // this first branch and returns erffc(0)/2.
        if (X <= 0.0) {
            T = ExtSpecialFunctions.erffc(-X / Math.sqrt(2.0));
            return T / 2.0;
        }
        T = ExtSpecialFunctions.erffc(X / Math.sqrt(2.0));
        return 1.0 - T / 2.0;
    }

    public static double normsinv(double x) {
        return ExtSpecialFunctions.normsinv(x);
    }

    public static double median(double[] vals) {
        // A single value is returned as is, without constructing a Median evaluator.
        if (vals.length == 1) return vals[0];
        return new Median().evaluate(vals);
    }

    public static double median(ResizableDoubleArray vals) {
        return median(vals.getElements());
    }

    public static double mean(double[] vals) {
        if (vals.length == 1) return vals[0];
        return StatUtils.mean(vals);
    }

    public static double mean(ResizableDoubleArray vals) {
        return mean(vals.getElements());
    }

    /**
     * StandardDeviation applies the bias-corrected n-1 formula by default, so a single element
     * gives 0.
     */
    public static double stddev(ResizableDoubleArray vals) {
        return new StandardDeviation().evaluate(vals.getElements());
    }

    public static double max(ResizableDoubleArray vals) {
        return StatUtils.max(vals.getElements());
    }

    public static double min(ResizableDoubleArray vals) {
        return StatUtils.min(vals.getElements());
    }

    /**
     * Commons-Math percentiles interpolate at position p(n+1)/100. Example: for 1, 2, 3, 4 the
     * 25th percentile is 1.25 and the 75th is 3.75, so the IQR is 2.5.
     */
    public static double iqr(ResizableDoubleArray vals) {
        double firstQuartile = StatUtils.percentile(vals.getElements(), 25);
        double thirdQuartile = StatUtils.percentile(vals.getElements(), 75);

        return (thirdQuartile - firstQuartile);
    }


    /**
     * Sums normsinv(rank / (fullN + 1)) over every other siRNA of the target's primary gene that
     * matches one of the requested types, then divides by the square root of the gene's siRNA
     * count minus one. Dividing by fullN + 1 keeps ranks from 1 to fullN strictly between 0 and 1.
     * Example: fullN = 99 with other siRNAs at ranks 50 and 25 sums normsinv(0.5) +
     * normsinv(0.25), and with three siRNAs in the gene that sum is divided by sqrt(2).
     */
    public static double calculateFullOGA(SIRNADataRecord targetSiRNA, SIRNASourceIF dataSet,
                                          LevelType rankType, AggregationType aggregationType,
                                          Set<SIRNAType> calculationTypeSet) {
        ReplicateManager replicateManager = dataSet.getReplicateManager();
        double fullN = dataSet.getRankCount(rankType);
        Collection<SIRNADataRecord> allGeneSiRNAs = dataSet.getSiRNAs(targetSiRNA.getPrimaryGene());
        // Records whether the target itself was met in its gene's list. If it was not, the score
        // is rejected with IllegalArgumentException instead of being returned.
        boolean targetInAllGeneSiRNAsVerify = false;

        double ogaSummation = 0.0;
        for (SIRNADataRecord siRNA : allGeneSiRNAs) {
            if (!siRNA.equals(targetSiRNA)) {
                if (siRNA.isType(calculationTypeSet)) {
                    double rank = replicateManager.getAggregatedRank(siRNA, rankType,
                            aggregationType);
                    ogaSummation += normsinv(rank / (fullN + 1d));
                }
            } else targetInAllGeneSiRNAsVerify = true;
        }
        if (!targetInAllGeneSiRNAsVerify) {
            throw new IllegalArgumentException("Target siRNA not found in gene siRNA list");
        } else {
            // The divisor counts all of the gene's siRNAs except the target, including any skipped
            // for not matching calculationTypeSet. A gene whose only siRNA is the target computes
            // 0.0 / sqrt(0), which is NaN.
            return ogaSummation / Math.sqrt(allGeneSiRNAs.size() - 1);
        }
    }

    /**
     * Maps each value to its rank. Ties get sequential ranks and the map is keyed by value, so a
     * repeated value keeps only the rank of its last occurrence. Example: values 3, 1, 3 rank as
     * 2, 1, 3, and the map holds 3→3 and 1→1.
     */
    public static Map<Double, Integer> rankValues(ResizableDoubleArray values) {
        Map<Double, Integer> rankMap = new HashMap<Double, Integer>();
        double[] ranks = new NaturalRanking(NaNStrategy.MAXIMAL, TiesStrategy.SEQUENTIAL)
                .rank(values.getElements());
        for (int i = 0; i < values.getNumElements(); i++) {
            Double value = new Double(values.getElement(i));
            rankMap.put(value, (int) ranks[i]);
        }

        return rankMap;
    }

    public static double[] rank(ResizableDoubleArray values) {
        return new NaturalRanking(NaNStrategy.MAXIMAL, TiesStrategy.SEQUENTIAL).rank(values.getElements());
    }

    /**
     * Sets ranks on the given records in place and returns the same list. Record i receives
     * ranks[i], so the list must be read in the same order the values were added.
     */
    public static List<RankRecord> rank( List<RankRecord> rankRecords) {
        ResizableDoubleArray values = new ResizableDoubleArray(rankRecords.size());
        for (RankRecord rankRecord: rankRecords) {
            values.addElement(rankRecord.getValue());
        }

        double[] ranks = rank(values);
        for (int i = 0; i < ranks.length; i++) {
            rankRecords.get(i).setRank(ranks[i]);
        }
        return rankRecords;
    }

    /**
     * Writes the first element, then each further one preceded by a comma, so there is no leading
     * or trailing separator.
     */
    public static String toString(ResizableDoubleArray v) {
        StringBuilder sb = new StringBuilder();
        if (v.getNumElements() > 0) {
            sb.append(v.getElement(0)).append("");
            for (int i = 1; i < v.getNumElements(); i++) {
                sb.append(",").append(v.getElement(i));
            }
        }

        return sb.toString();
    }

    /**
     * A null collection gives NaN instead of an exception. Otherwise the values are copied in the
     * collection's iteration order and passed to the array overload, and mean below does the same.
     */
    public static double median(Collection<? extends NumericValueIF> vals) {
        if (vals == null) {
            return Double.NaN;
        } else return median(toDoubleArray(vals));

    }

    public static double mean(Collection<? extends NumericValueIF> vals) {
        if (vals == null) {
            return Double.NaN;
        } else return mean(toDoubleArray(vals));

    }

    /**
     * Reads each element's getValue into an array sized to the collection's size.
     */
    private static double[] toDoubleArray(Collection<? extends NumericValueIF> vals) {
        double[] values = new double[vals.size()];
        int count = 0;
        for (NumericValueIF val : vals) {
            values[count++] = val.getValue();
        }
        return values;

    }


    /**
     * Prints normsinv at 1.0, the limit that the division by fullN + 1 in calculateFullOGA keeps
     * ranks away from.
     */
    public static void main(String[] args) {
        System.out.println(Stats.normsinv(1.0));
    }
}
