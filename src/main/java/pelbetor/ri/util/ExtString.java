/*
 * Parses, compares, joins and formats strings, mostly without throwing on null. The is- checks
 * catch every exception, including the NullPointerException of a null argument, and the converters
 * with defaults build on them, while toInteger(String) alone still throws.
 */
package pelbetor.ri.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;

/**
 * Null-safe string helpers.
 */
public class ExtString {

    public static boolean isAInteger(String s) {
        try {
            // Trimming first lets " 42 " count as an integer; text beyond the int range fails to
            // parse and gives false.
            Integer.parseInt(s.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isANumber(String s) {
        try {
            // Double.parseDouble accepts forms such as "NaN", "Infinity" and "1e3", so these count
            // as numbers too.
            Double.parseDouble(s.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int toInteger(String s) {
        return Integer.parseInt(s.trim());
    }

    /**
     * Returns the default for null, empty or unparseable text.
     */
    public static int toInteger(String s, int defaultValue) {
        // For example " 7 " gives 7, while "7.5", "" or null gives the default.
        return isAInteger(s) ? toInteger(s) : defaultValue;
    }

    /**
     * Returns NaN for text that is not a number.
     */
    public static double toDouble(String s) {
        // Text reading "NaN" also parses to NaN, so a NaN result does not tell the two cases
        // apart.
        return isANumber(s) ? Double.parseDouble(s.trim()) : Double.NaN;
    }

    public static boolean hasLength(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean hasTrimmedLength(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static boolean equals(String s1, String s2) {
        return Objects.equals(s1, s2);
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        // Two nulls are equal; a null against a non-null is unequal whichever side it is on.
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    public static boolean anyIsEqualIgnoreCase(String[] values, String s) {
        // A null array throws NullPointerException; a null element matches only a null s.
        for (String value : values) {
            if (equalsIgnoreCase(value, s)) {
                return true;
            }
        }
        return false;
    }

    public static String join(Object[] values, char separator) {
        return StringUtils.join(values, separator);
    }

    /**
     * A null collection gives empty text.
     */
    public static String join(Collection<?> values, char separator) {
        // Goes through the String overload so the null check lives in one place.
        return join(values, String.valueOf(separator));
    }

    public static String join(Collection<?> values, String separator) {
        return values == null ? "" : StringUtils.join(values, separator);
    }

    /**
     * Replaces every character other than letters, digits, space, '.', '_' and '-' with '_'.
     */
    public static String getSafeFileNameAllowSpaces(String name) {
        // \w already covers letters, digits and '_', so "a/b:c d.txt" becomes "a_b_c d.txt".
        return name.replaceAll("[^\\w .\\-]", "_");
    }

    /**
     * Formats as hours:minutes:seconds.milliseconds, e.g. 83.5 seconds gives "0:01:23.500".
     */
    public static String getElapsedTimeString(double seconds) {
        // Rounds to whole milliseconds, so 0.0004 seconds shows as zero.
        return DurationFormatUtils.formatDurationHMS(Math.round(seconds * 1000.0));
    }

    public static String readToString(File file) throws IOException {
        // The bytes are decoded with the platform's default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
