/*
 * Models play states as stateless subclasses that each call the matching PlayStateHandler method
 * through apply, so handlers dispatch without switching on type. Equality, hash code and string
 * form depend only on the concrete class, so any two instances of the same subclass are equal and
 * interchangeable.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

public abstract class PlayState {

    public abstract void apply(PlayStateHandler handler);

    @Override
    public boolean equals(@Nullable Object o) {
        // True for the same object, or for a non-null object of exactly the same class; instances
        // of different subclasses are never equal.
        return this == o || !(o == null || getClass() != o.getClass());
    }

    @Override
    public int hashCode() {
        // Derived from the simple class name, which keeps it consistent with class-based equality.
        return getClass().getSimpleName().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public static final class Initialized extends PlayState {
        @Override
        public void apply(PlayStateHandler handler) {
            handler.onInitialized();
        }
    }

    public static final class Stopped extends PlayState {
        @Override
        public void apply(PlayStateHandler handler) {
            handler.onStopped();
        }
    }

    public static final class Paused extends PlayState {
        @Override
        public void apply(PlayStateHandler handler) {
            handler.onPaused();
        }
    }

    public static final class Ready extends PlayState {
        @Override
        public void apply(PlayStateHandler handler) {
            handler.onReady();
        }
    }

    public static final class WaitForContent extends PlayState {
        @Override
        public void apply(PlayStateHandler handler) {
            handler.onWaitForContent();
        }
    }

    public static final class Playing extends PlayState {
        @Override
        public void apply(PlayStateHandler handler) {
            handler.onPlaying();
        }
    }

}
