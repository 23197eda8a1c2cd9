/*
 * Holds a title, a text and ordered labels. toString joins them as "title: text" followed by one
 * "label: value" line per label, and gives an empty string while no title is set.
 */
package com.ur.polyscope.scriptwriter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An error found in generated script, with labelled details. Made with no arguments it holds no
 * error.
 */
public class ScriptError {

    private String title;
    private String text;
    /**
     * Insertion order is kept; adding the same label twice replaces its value in place.
     */
    private final Map<String, String> labels = new LinkedHashMap<String, String>();

    public ScriptError() {
    }

    public ScriptError(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public void addLabel(String label, String value) {
        labels.put(label, value);
    }

    /**
     * Only the title decides this; clear resets it, so a cleared error prints nothing.
     */
    public boolean hasError() {
        return title != null;
    }

    public void clear() {
        title = null;
        text = null;
        labels.clear();
    }

    @Override
    public String toString() {
        if (!hasError())
            return "";
        StringBuilder s = new StringBuilder(title).append(": ").append(text);
        for (Map.Entry<String, String> each : labels.entrySet())
            s.append("\n").append(each.getKey()).append(": ").append(each.getValue());
        return s.toString();
    }
}
