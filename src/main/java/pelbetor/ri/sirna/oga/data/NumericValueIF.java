/*
 * Exposes one double value so differently typed records can be handled numerically.
 */
package pelbetor.ri.sirna.oga.data;

public interface NumericValueIF {
    public double getValue();
}
