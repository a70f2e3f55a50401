// Stand-in for the quince utility library, which no registry serves: only the members the SDK calls.
package quince.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Helpers for {@link ListenableFuture}.
 */
public final class Futures {
    private static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private Futures() {
    }

    /**
     * The callback runs on the thread that completes the future, or at once when it is already
     * done.
     */
    public static <V> void addCallback(final ListenableFuture<V> future, final FutureCallback<? super V> callback) {
        future.addListener(new Runnable() {
            @Override
            public void run() {
                final V value;
                try {
                    value = future.get();
                } catch (ExecutionException e) {
                    callback.onFailure(e.getCause());
                    return;
                } catch (InterruptedException | RuntimeException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(value);
            }
        }, DIRECT);
    }
}
