package com.ur.polyscope.scriptwriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects the lines of a script; toString gives the script text.
 */
public class ScriptWriter {

    /**
     * A line of the written script, counted from 1.
     */
    public static class ScriptPosition {

        private final int line;

        public ScriptPosition(int line) {
            this.line = line;
        }

        public int getLine() {
            return line;
        }
    }

    private final List<String> lines = new ArrayList<String>();

    /**
     * The position of the next line to be written.
     */
    public ScriptPosition getPosition() {
        return new ScriptPosition(lines.size() + 1);
    }

    public void writeProgramLabel(ControllerInterfaceProgramNode node) {
        if (node.getGenerateProgramLabel())
            lines.add("label " + node.getId() + " " + node);
    }

    public void writeChildren(Collection<?> children) {
        if (children == null)
            return;
        for (Object child : children) {
            if (child instanceof ScriptGenerator)
                ((ScriptGenerator) child).generateScriptCode(this);
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (String line : lines)
            s.append(line).append("\n");
        return s.toString();
    }
}
