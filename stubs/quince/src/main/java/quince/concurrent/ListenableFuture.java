// Stand-in for the quince utility library, which no registry serves: only the members the SDK calls.
package quince.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A future whose listeners run once it completes.
 */
public interface ListenableFuture<V> extends Future<V> {
    void addListener(Runnable listener, Executor executor);
}
