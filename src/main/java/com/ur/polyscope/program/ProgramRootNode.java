/*
 * Root of a program tree that holds per-root services: a tree model built on this root, a
 * selection model, and the lookup that script generation fills with each node's line span.
 * Components are found by their class.
 */
package com.ur.polyscope.program;

import com.ur.polyscope.program.nodes.AbstractProgramNode;
import com.ur.polyscope.program.nodes.ProgramModel;
import com.ur.polyscope.program.nodes.ProgramNodeTypeImpl;
import com.ur.polyscope.program.nodes.ProgramSelectionModel;
import com.ur.polyscope.program.nodes.ScriptGeneratorProvider;
import com.ur.polyscope.scriptwriter.ScriptGeneratorLookup;

import java.util.HashMap;
import java.util.Map;

/**
 * The root of a program tree. It owns the program's tree model, selection model and script
 * generator lookup.
 */
public class ProgramRootNode extends AbstractProgramNode implements ScriptGeneratorProvider {

    private final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();
    private final ScriptGeneratorLookup scriptGeneratorLookup = new ScriptGeneratorLookup();

    public ProgramRootNode() {
        super(new ProgramNodeTypeImpl(true, false));
        setUserObject("Program");
        components.put(ProgramModel.class, new ProgramModel(this));
        components.put(ProgramSelectionModel.class, new ProgramSelectionModel());
    }

    /**
     * Returns null for a class that was never put; the cast checks the stored object against the
     * requested class.
     */
    public <T> T getComponent(Class<T> type) {
        return type.cast(components.get(type));
    }

    @Override
    public ScriptGeneratorLookup getScriptGeneratorLookup() {
        return scriptGeneratorLookup;
    }
}
