package tv.velbedex.hfsm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.base.Optional;
import com.google.common.base.Verify;

/**
 * A hierarchical finite state machine. The active states form a path from a root of the trees
 * down to the deepest active state. Not thread safe: events must come one at a time.
 */
public final class HFSM<E> {
    private static final Logger logger = LoggerFactory.getLogger(HFSM.class);

    private final String name;
    private final Map<Class<?>, Integer> depths = new HashMap<>();
    private final List<State<E>> activeStates = new ArrayList<>();
    private boolean dead;

    /**
     * Enters the states of the initial path, from the root down.
     */
    public HFSM(String name, Set<Tree> trees, List<State<E>> initialPath) {
        this.name = name;
        for (Tree tree : trees) {
            addDepths(tree, 0);
        }
        for (State<E> state : initialPath) {
            Verify.verify(depthOf(state) == activeStates.size(), "%s: %s is not at depth %s", name, state, activeStates.size());
            enter(state);
        }
    }

    private void addDepths(Tree tree, int depth) {
        depths.put(tree.stateClass, depth);
        for (Tree child : tree.children) {
            addDepths(child, depth + 1);
        }
    }

    private int depthOf(State<E> state) {
        final Integer depth = depths.get(state.getClass());
        if (depth == null) {
            throw new IllegalStateException(String.format(Locale.US, "%s: %s is not in the tree", name, state));
        }
        return depth;
    }

    /**
     * Offers the event to the active states, deepest first, until one handles it. An event that no
     * state handles is dropped.
     */
    public void handle(E event) {
        if (dead) {
            logger.debug("{}: dead, ignoring {}", name, event);
            return;
        }
        for (int i = activeStates.size() - 1; i >= 0; i--) {
            final Optional<? extends StateTransition<E>> transition = activeStates.get(i).onEvent(event);
            if (transition.isPresent()) {
                apply(transition.get(), event);
                return;
            }
        }
        logger.debug("{}: no state handled {} in {}", name, event, activeStates);
    }

    private void apply(StateTransition<E> transition, E event) {
        switch (transition.kind) {
            case STAY:
                break;
            case DIE:
                logger.debug("{}: dies on {}", name, event);
                exitDownTo(0);
                dead = true;
                break;
            case GO_TO:
                final State<E> target = Verify.verifyNotNull(transition.target);
                logger.debug("{}: {} -> {} on {}", name, activeStates, target, event);
                exitDownTo(depthOf(target));
                enter(target);
                break;
            default:
                throw new IllegalStateException(String.format(Locale.US, "Unknown transition: %s", transition));
        }
    }

    private void exitDownTo(int depth) {
        while (activeStates.size() > depth) {
            activeStates.remove(activeStates.size() - 1).onExit();
        }
    }

    private void enter(State<E> state) {
        activeStates.add(state);
        state.onEnter();
    }
}
