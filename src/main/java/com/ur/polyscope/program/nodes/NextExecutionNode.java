package com.ur.polyscope.program.nodes;

import java.util.LinkedHashSet;

/**
 * A node that decides for itself what runs after its branch.
 */
public interface NextExecutionNode {

    LinkedHashSet<AbstractProgramNode> getNodeToExecuteAfterThisBranch();
}
