package com.ur.polyscope.program.nodes;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Yields the given nodes, then the ancestors of the last of them, nearest first. It stops at a
 * parent that is not an AbstractProgramNode.
 */
public class ProgramNodeAncestorIterator implements Iterator<AbstractProgramNode> {

    private final Iterator<AbstractProgramNode> listed;
    private AbstractProgramNode last;

    public ProgramNodeAncestorIterator(AbstractProgramNode node) {
        this.listed = Collections.emptyIterator();
        this.last = node;
    }

    public ProgramNodeAncestorIterator(List<AbstractProgramNode> nodes) {
        this.listed = nodes.iterator();
    }

    @Override
    public boolean hasNext() {
        return listed.hasNext() || last != null && last.getParent() instanceof AbstractProgramNode;
    }

    @Override
    public AbstractProgramNode next() {
        if (!hasNext())
            throw new NoSuchElementException();
        last = listed.hasNext() ? listed.next() : (AbstractProgramNode) last.getParent();
        return last;
    }
}
