package tv.velbedex.binding;

/**
 * A value that can be read and observed, but not set, by its holder.
 */
public interface ReadonlyProperty<T> {
    T get();

    /**
     * The observer hears every later change of the value, on the thread that sets it.
     */
    void observe(Observer<? super T> observer);

    interface Observer<T> {
        void onChanged(T value);
    }
}
