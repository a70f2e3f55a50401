// Stand-in for the quince utility library, which no registry serves: only the members the SDK calls.
package quince;

import javax.annotation.Nullable;

/**
 * Checks on the arguments and the state a caller brings.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static <T> T checkNotNull(@Nullable T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
