package tv.velbedex.binding;

/**
 * A property that can also be set.
 */
public interface Property<T> extends ReadonlyProperty<T> {
    /**
     * Observers hear the value only when it differs (by equals) from the current one.
     */
    void set(T value);
}
