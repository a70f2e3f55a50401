// Stand-in for the quince utility library, which no registry serves: only the members the SDK calls.
package quince.concurrent;

import javax.annotation.Nullable;

public interface FutureCallback<V> {
    void onSuccess(@Nullable V result);

    void onFailure(Throwable t);
}
