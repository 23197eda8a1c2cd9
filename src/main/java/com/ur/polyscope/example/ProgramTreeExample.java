/*
 * Wires a tree the way the tests do. A text resource is set first, then nodes are added under a
 * root. Each node then gets its preorder id and the root, and the flow graph is cleared for every
 * node before any node's graph is built. Script generation fills the root's lookup, which the last
 * step uses to map a script line back to its node and give that node an error.
 */
package com.ur.polyscope.example;

import com.ur.polyscope.program.ProgramRootNode;
import com.ur.polyscope.program.nodes.AbstractProgramNode;
import com.ur.polyscope.program.nodes.ProgramNodeTypeImpl;
import com.ur.polyscope.program.translations.TextResource;
import com.ur.polyscope.scriptwriter.ScriptGenerator;
import com.ur.polyscope.scriptwriter.ScriptWriter;

import java.util.Collections;
import java.util.List;

/**
 * Builds a small program tree as a caller of the library does, then prints its script, the
 * waypoints around one node and the node found at one line of the script.
 */
public class ProgramTreeExample {

    static class FolderNode extends AbstractProgramNode {
        FolderNode(String name) {
            // Children allowed and no placeholder required, the same type the root uses.
            super(new ProgramNodeTypeImpl(true, false));
            setUserObject(name);
            setNodeTypeName("Folder");
        }
    }

    static class WaypointNode extends AbstractProgramNode {
        WaypointNode(String name) {
            setUserObject(name);
            setNodeTypeName("Waypoint");
        }
    }

    public static void main(String[] args) {
        // Script error texts such as "Program node" come from this resource, so it is set before
        // any error is made.
        AbstractProgramNode.setTextResource(new TextResource());

        ProgramRootNode root = new ProgramRootNode();
        FolderNode pick = new FolderNode("Pick");
        WaypointNode approach = new WaypointNode("Approach");
        root.add(new WaypointNode("Home"));
        root.add(pick);
        pick.add(approach);
        pick.add(new WaypointNode("Grasp"));
        root.add(new WaypointNode("Place"));

        // Preorder gives the root 0, Home 1, Pick 2, Approach 3, Grasp 4 and Place 5; these ids
        // appear in the script labels.
        List<AbstractProgramNode> nodes = Collections.list(root.preorderEnumeration()).stream()
                .map(AbstractProgramNode.class::cast).toList();
        // Every node is cleared in this first loop and linked only in the second, the same two
        // passes the tests use.
        for (int id = 0; id < nodes.size(); id++) {
            nodes.get(id).setId(id);
            nodes.get(id).setProgramRoot(root);
            nodes.get(id).clearExecutionFlowGraph();
        }
        for (AbstractProgramNode node : nodes)
            node.setExecutionFlowGraph();

        // Writing the script also records each node's line span in the root's lookup, which is
        // read below.
        ScriptWriter writer = root.generateScriptCode(new ScriptWriter());
        System.out.print("Script:\n" + writer);

        System.out.println("Waypoints before " + approach + ": " + approach.getPreviousPositionNodes(WaypointNode.class));
        System.out.println("Waypoints after " + approach + ": " + approach.getNextPositionNodes(WaypointNode.class));

        ScriptWriter.ScriptPosition line = new ScriptWriter.ScriptPosition(4);
        ScriptGenerator found = root.getScriptGeneratorLookup().getScriptGenerator(line);
        // The error then names the node, its type and a line position, printed through
        // ScriptError.toString.
        found.setScriptError(line);
        System.out.println("Node at line " + line.getLine() + ": " + found);
        System.out.println(found.getScriptError());
    }
}
