/*
 * Fixed answers for a node type, set once in the constructor: whether children may be added and
 * whether a placeholder is required. Both answers stay unchanged for the object's life.
 */
package com.ur.polyscope.program.nodes;

public class ProgramNodeTypeImpl implements ProgramNodeType {

    private final boolean childrenAllowed;
    private final boolean placeHolderRequired;

    public ProgramNodeTypeImpl(boolean childrenAllowed, boolean placeHolderRequired) {
        this.childrenAllowed = childrenAllowed;
        this.placeHolderRequired = placeHolderRequired;
    }

    @Override
    public boolean isChildrenAllowed() {
        return childrenAllowed;
    }

    @Override
    public boolean isPlaceHolderRequired() {
        return placeHolderRequired;
    }
}
