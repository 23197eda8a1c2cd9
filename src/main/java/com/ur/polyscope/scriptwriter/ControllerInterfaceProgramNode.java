package com.ur.polyscope.scriptwriter;

/**
 * What the script writer needs of a node to write its program label; the label text is the
 * node's toString.
 */
public interface ControllerInterfaceProgramNode {

    int getId();

    boolean getGenerateProgramLabel();
}
