// Stand-in for the quince utility library, which no registry serves: only the members the SDK calls.
package quince;

import javax.annotation.Nullable;

/**
 * An immutable value that is either present or absent.
 */
public final class Optional<T> {
    private static final Optional<Object> ABSENT = new Optional<>(null);

    @Nullable
    private final T reference;

    private Optional(@Nullable T reference) {
        this.reference = reference;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> absent() {
        return (Optional<T>) ABSENT;
    }

    public static <T> Optional<T> of(T reference) {
        return new Optional<>(Preconditions.checkNotNull(reference));
    }

    public static <T> Optional<T> fromNullable(@Nullable T reference) {
        return reference == null ? Optional.<T>absent() : new Optional<>(reference);
    }

    public boolean isPresent() {
        return reference != null;
    }

    /**
     * Throws IllegalStateException when absent.
     */
    public T get() {
        Preconditions.checkState(reference != null);
        return reference;
    }

    public T or(T defaultValue) {
        return reference != null ? reference : Preconditions.checkNotNull(defaultValue);
    }

    @SuppressWarnings("unchecked")
    public Optional<T> or(Optional<? extends T> secondChoice) {
        return reference != null ? this : (Optional<T>) Preconditions.checkNotNull(secondChoice);
    }

    @Nullable
    public T orNull() {
        return reference;
    }

    /**
     * A null result of the function gives an absent Optional.
     */
    public <V> Optional<V> transform(Function<? super T, V> function) {
        return reference == null ? Optional.<V>absent() : Optional.fromNullable(function.apply(reference));
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (!(object instanceof Optional)) {
            return false;
        }
        Object other = ((Optional<?>) object).reference;
        return reference == null ? other == null : reference.equals(other);
    }

    @Override
    public int hashCode() {
        return reference == null ? 0 : reference.hashCode();
    }

    @Override
    public String toString() {
        return reference == null ? "Optional.absent()" : "Optional.of(" + reference + ")";
    }
}
