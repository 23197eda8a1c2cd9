package com.ur.polyscope.program.nodes;

import java.util.Set;

/**
 * Searches the execution flow graph for the position nodes of a class around a node.
 */
public interface ProgramNodeTraversal {

    <X> Set<X> getThisOrPreviousPositionNodes(Class<X> c);

    <X> Set<X> getPreviousPositionNodes(Class<X> c);

    <X> Set<X> getNextPositionNodes(Class<X> c);

    <X> Set<X> getThisOrNextPositionNodes(Class<X> c);
}
