package com.ur.polyscope.program.nodes;

/**
 * Visits program nodes through {@link ProgramNode#accept(ProgramNodeVisitor)}.
 */
public interface ProgramNodeVisitor {
}
