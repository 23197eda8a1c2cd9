/*
 * Mutable flag for whether a node's children are locked, false until set.
 */
package com.ur.polyscope.program.nodes;

/**
 * The lock state of a node's children.
 */
public class LockChildState {

    private boolean childrenLocked;

    public LockChildState() {
    }

    /**
     * Copies the flag into a new object, so a cloned node's state can change apart from the
     * original's.
     */
    public LockChildState(LockChildState state) {
        this.childrenLocked = state.childrenLocked;
    }

    public boolean isChildrenLocked() {
        return childrenLocked;
    }

    public void setChildrenLocked(boolean childrenLocked) {
        this.childrenLocked = childrenLocked;
    }
}
