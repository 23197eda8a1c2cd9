/*
 * Answers whether an Undefineable program node counts as defined.
 */
package com.ur.polyscope.program.internal;

import com.ur.polyscope.program.nodes.Undefineable;

public interface ProgramNodeDefinedCache {

    boolean isDefined(Undefineable programNode);
}
