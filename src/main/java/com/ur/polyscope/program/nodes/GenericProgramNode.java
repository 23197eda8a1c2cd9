package com.ur.polyscope.program.nodes;

/**
 * The generic view of a program node.
 */
public class GenericProgramNode {

    private final AbstractProgramNode programNode;

    public GenericProgramNode(AbstractProgramNode programNode) {
        this.programNode = programNode;
    }
}
