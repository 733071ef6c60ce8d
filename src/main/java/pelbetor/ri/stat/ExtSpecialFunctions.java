package pelbetor.ri.stat;

import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.NormalDistributionImpl;
import org.apache.commons.math.special.Erf;

/**
 * Special functions, handed on to commons-math.
 */
public class ExtSpecialFunctions {

    /**
     * Complementary error function.
     */
    public static double erffc(double x) {
        try {
            // The checked MathException becomes an unchecked ArithmeticException, so callers need
            // no throws clause.
            return Erf.erfc(x);
        } catch (MathException e) {
            throw new ArithmeticException(e.getMessage());
        }
    }

    /**
     * Inverse of the standard normal distribution; NaN for p outside (0,1).
     */
    public static double normsinv(double p) {
        // Written as a negation so that NaN also fails the test. The bounds 0 and 1 give NaN, not
        // infinities.
        if (!(p > 0.0 && p < 1.0)) {
            return Double.NaN;
        }
        try {
            // The default distribution has mean 0 and standard deviation 1.
            return new NormalDistributionImpl().inverseCumulativeProbability(p);
        } catch (MathException e) {
            throw new ArithmeticException(e.getMessage());
        }
    }
}
