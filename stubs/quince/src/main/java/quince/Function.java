// Stand-in for the quince utility library, which no registry serves: only the members the SDK calls.
package quince;

import javax.annotation.Nullable;

public interface Function<F, T> {
    @Nullable
    T apply(@Nullable F input);
}
