package tv.velbedex.hfsm;

import com.google.common.base.Optional;

/**
 * A state of an HFSM. The HFSM offers each event to the deepest active state first; a state that
 * returns {@link #unhandled} passes it on to its parent.
 */
public abstract class State<E> {
    /** The event is handled and the active states stay as they are. */
    protected final Optional<StateTransition<E>> stay = Optional.of(StateTransition.<E>stay());
    /** The event is passed to the parent state. */
    protected final Optional<StateTransition<E>> unhandled = Optional.absent();
    /** Every active state exits, deepest first, and the HFSM ignores all later events. */
    protected final Optional<StateTransition<E>> die = Optional.of(StateTransition.<E>die());

    protected void onEnter() {
    }

    protected void onExit() {
    }

    protected abstract Optional<? extends StateTransition<E>> onEvent(E event);

    /**
     * The active states at and below the target's depth exit, deepest first, then the target
     * enters; the active states above it are its parents.
     */
    protected final Optional<StateTransition<E>> goTo(State<E> target) {
        return Optional.of(StateTransition.goTo(target));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
