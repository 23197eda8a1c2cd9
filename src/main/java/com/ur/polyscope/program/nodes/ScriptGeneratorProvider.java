/*
 * Gives access to the lookup that maps script lines back to generators.
 */
package com.ur.polyscope.program.nodes;

import com.ur.polyscope.scriptwriter.ScriptGeneratorLookup;

public interface ScriptGeneratorProvider {

    ScriptGeneratorLookup getScriptGeneratorLookup();
}
