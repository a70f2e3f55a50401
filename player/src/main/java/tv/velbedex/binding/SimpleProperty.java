/*
 * Keeps one non-null value under this object's lock and notifies each registered observer after a
 * real change. The notification runs outside the lock, on the setter's thread, in registration
 * order.
 */
package tv.velbedex.binding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.common.base.Preconditions;

/**
 * A thread safe property holding one non-null value.
 */
public final class SimpleProperty<T> implements Property<T> {
    private final List<Observer<? super T>> observers = new CopyOnWriteArrayList<>();
    private T value;

    private SimpleProperty(T value) {
        this.value = Preconditions.checkNotNull(value);
    }

    public static <T> SimpleProperty<T> create(T initialValue) {
        return new SimpleProperty<>(initialValue);
    }

    @Override
    public synchronized T get() {
        return value;
    }

    @Override
    public void set(T newValue) {
        synchronized (this) {
            // The comparison and the store share the lock, so two setters cannot both see the old
            // value. checkNotNull rejects null before equals is called.
            if (value.equals(Preconditions.checkNotNull(newValue))) {
                return;
            }
            value = newValue;
        }
        // The copy-on-write list is iterated as a snapshot, so an observer may be added while this
        // loop runs.
        for (Observer<? super T> observer : observers) {
            observer.onChanged(newValue);
        }
    }

    @Override
    public void observe(Observer<? super T> observer) {
        observers.add(observer);
        // Registers before reading the value, so no change made after registration is missed.
        observer.onChanged(get());
    }
}
