// Stand-in for the quince utility library, which no registry serves: only the members the SDK calls.
package quince;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Checks on what the code itself expects to hold; a failure throws {@link VerifyException}.
 */
public final class Verify {
    private Verify() {
    }

    public static void verify(boolean expression) {
        if (!expression) {
            throw new VerifyException("expected a condition to hold");
        }
    }

    public static void verify(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
        if (!expression) {
            throw new VerifyException(String.format(Locale.US, errorMessageTemplate, errorMessageArgs));
        }
    }

    public static <T> T verifyNotNull(@Nullable T reference) {
        return verifyNotNull(reference, "expected a non-null reference");
    }

    public static <T> T verifyNotNull(@Nullable T reference, String errorMessageTemplate, Object... errorMessageArgs) {
        verify(reference != null, errorMessageTemplate, errorMessageArgs);
        return reference;
    }

    public static final class VerifyException extends RuntimeException {
        VerifyException(String message) {
            super(message);
        }
    }
}
