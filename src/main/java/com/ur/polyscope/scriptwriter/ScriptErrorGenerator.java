/*
 * Contract for holding a script error: set from a script position, read, tested and cleared.
 */
package com.ur.polyscope.scriptwriter;

public interface ScriptErrorGenerator {

    ScriptError getScriptError();

    void setScriptError(ScriptWriter.ScriptPosition scriptPosition);

    boolean hasScriptError();

    void clearScriptError();
}
