package tv.velbedex.hfsm;

import javax.annotation.Nullable;

/**
 * What a state asks of its HFSM after an event: stay, go to another state, or die.
 */
public final class StateTransition<E> {
    enum Kind {
        STAY, GO_TO, DIE
    }

    final Kind kind;
    @Nullable final State<E> target;

    private StateTransition(Kind kind, @Nullable State<E> target) {
        this.kind = kind;
        this.target = target;
    }

    static <E> StateTransition<E> stay() {
        return new StateTransition<>(Kind.STAY, null);
    }

    static <E> StateTransition<E> die() {
        return new StateTransition<>(Kind.DIE, null);
    }

    static <E> StateTransition<E> goTo(State<E> target) {
        return new StateTransition<>(Kind.GO_TO, target);
    }

    @Override
    public String toString() {
        return target == null ? kind.name() : kind.name() + " " + target;
    }
}
