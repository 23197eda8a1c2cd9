/*
 * Returns fixed labels for reporting a script error, naming the program node, its type, the error
 * position and the line.
 */
package com.ur.polyscope.program.translations;

/**
 * The texts of script errors, in English.
 */
public class TextResource {

    public String programNode() {
        return "Program node";
    }

    public String programNodeTypeRaw() {
        return "Node type";
    }

    public String errorPosition() {
        return "Error position";
    }

    public String linePosition(String line) {
        return "line " + line;
    }
}
