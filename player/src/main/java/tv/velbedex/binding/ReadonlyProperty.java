package tv.velbedex.binding;

/**
 * A value that can be read and observed, but not set, by its holder.
 */
public interface ReadonlyProperty<T> {
    T get();

    /**
     * The observer hears the current value at once, then every change of it, on the thread that
     * sets it.
     */
    void observe(Observer<? super T> observer);

    interface Observer<T> {
        void onChanged(T value);
    }
}
