// Stand-in for the quince utility library, which no registry serves: only the members the SDK calls.
package quince;

import javax.annotation.Nullable;

public final class Strings {
    private Strings() {
    }

    public static String nullToEmpty(@Nullable String string) {
        return string == null ? "" : string;
    }
}
