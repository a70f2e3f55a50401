// Stand-in for the quince utility library, which no registry serves: only the members the SDK calls.
package quince.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

/**
 * A future completed by whoever holds it, once, with a value or an exception.
 */
public final class SettableFuture<V> implements ListenableFuture<V> {
    private final CompletableFuture<V> delegate = new CompletableFuture<>();

    private SettableFuture() {
    }

    public static <V> SettableFuture<V> create() {
        return new SettableFuture<>();
    }

    public boolean set(@Nullable V value) {
        return delegate.complete(value);
    }

    public boolean setException(Throwable throwable) {
        return delegate.completeExceptionally(throwable);
    }

    @Override
    public void addListener(final Runnable listener, final Executor executor) {
        delegate.whenComplete(new java.util.function.BiConsumer<V, Throwable>() {
            @Override
            public void accept(@Nullable V value, @Nullable Throwable throwable) {
                executor.execute(listener);
            }
        });
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return delegate.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return delegate.get();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.get(timeout, unit);
    }
}
