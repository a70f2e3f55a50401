/*
 * Models the kinds of playback error as classes, which callers handle through apply instead of
 * testing types. Equality is by class, plus the reject for Rejected. So a Property set to a new
 * but equal ErrorState, such as another ConnectionError, notifies no one.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import tv.velbedex.ums.InboundUmsMessage;

/**
 * Why playback stopped, if it stopped on an error; each state dispatches to its matching
 * ErrorStateHandler callback, and NoError to none.
 */
public abstract class ErrorState {

    public abstract void apply(ErrorStateHandler handler);

    @Override
    public boolean equals(@Nullable Object o) {
        // Two instances are equal exactly when they share a runtime class, so one new
        // ConnectionError() equals another.
        return this == o || !(o == null || getClass() != o.getClass());
    }

    @Override
    public int hashCode() {
        // Hashing the simple class name fits the class-based equals, because equal objects share a
        // class and therefore a name.
        return getClass().getSimpleName().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public static final class NoError extends ErrorState {
        @Override
        public void apply(ErrorStateHandler handler) {
        }
    }

    public static final class Rejected extends ErrorState {
        public final InboundUmsMessage.Reject reject;

        public Rejected(InboundUmsMessage.Reject reject) {
            this.reject = reject;
        }

        @Override
        public void apply(ErrorStateHandler handler) {
            handler.onRejected(reject);
        }

        @Override
        public boolean equals(@Nullable Object o) {
            // super.equals has already proved that o is a Rejected, so this cast cannot fail. The
            // two rejects must then be equal too.
            return super.equals(o) && reject.equals(((Rejected) o).reject);
        }

        @Override
        public int hashCode() {
            // Adds the reject's hash to the class-name hash, so Rejected instances with different
            // rejects usually hash apart.
            return 31 * super.hashCode() + reject.hashCode();
        }

        @Override
        public String toString() {
            return "Rejected{" + reject + '}';
        }
    }

    public static final class ConnectionError extends ErrorState {
        @Override
        public void apply(ErrorStateHandler handler) {
            handler.onConnectionError();
        }
    }

    public static final class ContentNotPlayable extends ErrorState {
        @Override
        public void apply(ErrorStateHandler handler) {
            handler.onContentNotPlayable();
        }
    }
}
