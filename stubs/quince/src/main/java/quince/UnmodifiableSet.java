// Stand-in for the quince utility library, which no registry serves: only the members the SDK calls.
package quince;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes sets, in the order of their elements, that can not be changed.
 */
public final class UnmodifiableSet {
    private UnmodifiableSet() {
    }

    @SafeVarargs
    public static <E> Set<E> of(E... elements) {
        return copyOf(elements);
    }

    public static <E> Set<E> copyOf(E[] elements) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(elements)));
    }
}
