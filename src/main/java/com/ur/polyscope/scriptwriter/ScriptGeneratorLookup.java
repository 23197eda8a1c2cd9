package com.ur.polyscope.scriptwriter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Records the lines that each generator's code spans in a script, so that a script line leads
 * back to the generator that wrote it.
 */
public class ScriptGeneratorLookup {

    // Begin line (inclusive) and end line (exclusive) per generator, in the order they began.
    private final Map<ScriptGenerator, int[]> spans = new LinkedHashMap<ScriptGenerator, int[]>();

    public void markBeginScript(ScriptGenerator generator, ScriptWriter writer) {
        int line = writer.getPosition().getLine();
        // Removed first, so that the order is that of the latest generation.
        spans.remove(generator);
        spans.put(generator, new int[] { line, line });
    }

    public void markEndScript(ScriptGenerator generator, ScriptWriter writer) {
        spans.get(generator)[1] = writer.getPosition().getLine();
    }

    /**
     * Returns the innermost generator whose code holds the position, or null. Of two spans of the
     * same length the later begun, which is nested in the other, wins.
     */
    public ScriptGenerator getScriptGenerator(ScriptWriter.ScriptPosition position) {
        ScriptGenerator found = null;
        int foundLength = Integer.MAX_VALUE;
        for (Map.Entry<ScriptGenerator, int[]> each : spans.entrySet()) {
            int[] span = each.getValue();
            int length = span[1] - span[0];
            if (span[0] <= position.getLine() && position.getLine() < span[1] && length <= foundLength) {
                found = each.getKey();
                foundLength = length;
            }
        }
        return found;
    }
}
