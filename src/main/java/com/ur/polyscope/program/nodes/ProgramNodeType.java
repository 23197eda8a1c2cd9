/*
 * Per-type answers: may the node have children, and does it need a placeholder.
 */
package com.ur.polyscope.program.nodes;

public interface ProgramNodeType {

    boolean isChildrenAllowed();

    boolean isPlaceHolderRequired();
}
