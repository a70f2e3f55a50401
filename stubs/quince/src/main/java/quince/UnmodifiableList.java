// Stand-in for the quince utility library, which no registry serves: only the members the SDK calls.
package quince;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Makes lists that can not be changed after they are built.
 */
public final class UnmodifiableList {
    private UnmodifiableList() {
    }

    @SafeVarargs
    public static <E> List<E> of(E... elements) {
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(elements)));
    }

    public static final class Builder<E> {
        private final List<E> elements = new ArrayList<>();

        public Builder<E> add(E element) {
            elements.add(Preconditions.checkNotNull(element));
            return this;
        }

        public List<E> build() {
            return Collections.unmodifiableList(new ArrayList<>(elements));
        }
    }
}
