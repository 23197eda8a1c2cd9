/*
 * A node that takes a visitor and can be seen through its generic wrapper.
 */
package com.ur.polyscope.program.nodes;

public interface ProgramNode {

    void accept(ProgramNodeVisitor visitor);

    GenericProgramNode asGeneric();
}
