/*
 * Anything that can report itself as not yet fully defined.
 */
package com.ur.polyscope.program.nodes;

public interface Undefineable {

    boolean isUndefined();
}
