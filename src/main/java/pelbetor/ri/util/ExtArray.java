package pelbetor.ri.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class ExtArray {

    /**
     * Returns a new sorted list; the collection itself is left as it is.
     */
    public static <T> List<T> sort(Collection<T> values, Comparator<? super T> comparator) {
        List<T> sorted = new ArrayList<T>(values);
        // List.sort is stable: equal elements keep their order from the collection. A null
        // comparator sorts by natural order.
        sorted.sort(comparator);
        return sorted;
    }

    public static boolean hasLength(Object[] values) {
        // False for both null and an empty array.
        return values != null && values.length > 0;
    }
}
