/*
 * Script writing contract: generate code into a writer, with begin and end hooks, plus script
 * errors.
 */
package com.ur.polyscope.scriptwriter;

public interface ScriptGenerator extends ScriptErrorGenerator {

    ScriptWriter generateScriptCode(ScriptWriter writer);

    void scriptBegin(ScriptWriter scriptWriter);

    void scriptEnd(ScriptWriter scriptWriter);
}
