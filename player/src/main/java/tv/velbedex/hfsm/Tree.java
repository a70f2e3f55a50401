package tv.velbedex.hfsm;

import java.util.Collections;
import java.util.Set;

/**
 * The shape of an HFSM: a state class and the state classes nested in it.
 */
public final class Tree {
    final Class<?> stateClass;
    final Set<Tree> children;

    private Tree(Class<?> stateClass, Set<Tree> children) {
        this.stateClass = stateClass;
        this.children = children;
    }

    public static Tree tree(Class<?> stateClass) {
        return new Tree(stateClass, Collections.<Tree>emptySet());
    }

    public static Tree tree(Class<?> stateClass, Set<Tree> children) {
        return new Tree(stateClass, children);
    }
}
