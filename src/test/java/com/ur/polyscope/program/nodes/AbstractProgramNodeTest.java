/*
 * Tests AbstractProgramNode against a seven-node tree that is rebuilt before each test: ids are
 * given in preorder, each node gets the root, and the execution flow graph is cleared and rebuilt.
 * Node subclasses add a settable undefined flag, a record of reference substitution, a node that
 * names what runs after it, and a node whose descendants may not start or pause. Change events are
 * caught from the root's ProgramModel. The tests check flow links, position searches, script text
 * and line lookup, errors, definedness, notifications, cloning and tree queries.
 */
package com.ur.polyscope.program.nodes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ur.lang.adt.Pair;
import com.ur.polyscope.program.ProgramRootNode;
import com.ur.polyscope.program.translations.TextResource;
import com.ur.polyscope.scriptwriter.ScriptGeneratorLookup;
import com.ur.polyscope.scriptwriter.ScriptWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class AbstractProgramNodeTest {

    /**
     * Base for every test node; the boolean picks whether the node may hold children, and no
     * placeholder is ever required.
     */
    static class Node extends AbstractProgramNode {
        /**
         * Set by a test to mark this node undefined on top of whatever the base class decides.
         */
        boolean undefined;
        /**
         * Turns true once the base class hands this node a reference substitution;
         * substituteReference tests read it per node.
         */
        boolean substituted;

        Node(String name, boolean childrenAllowed) {
            super(new ProgramNodeTypeImpl(childrenAllowed, false));
            setUserObject(name);
        }

        @Override
        public boolean isUndefined() {
            return undefined || super.isUndefined();
        }

        /**
         * Always reports success, so the subtree test sees every node take part.
         */
        @Override
        protected boolean doSubstituteReference(Object original, Object substitute) {
            substituted = true;
            return true;
        }
    }

    static class Waypoint extends Node {
        Waypoint(String name) {
            super(name, false);
        }
    }

    /**
     * Names its own successor, so the flow graph links it to the target instead of the next node
     * in the tree.
     */
    static class Jump extends Node implements NextExecutionNode {
        final AbstractProgramNode target;

        Jump(AbstractProgramNode target) {
            super("jump", false);
            this.target = target;
        }

        @Override
        public LinkedHashSet<AbstractProgramNode> getNodeToExecuteAfterThisBranch() {
            return new LinkedHashSet<AbstractProgramNode>(Collections.singleton(target));
        }
    }

    /**
     * Allows children but denies them starting from selection and pausing; the test shows this
     * reaches grandchildren too.
     */
    static class Restricted extends Node {
        Restricted() {
            super("restricted", true);
        }

        @Override
        protected boolean canChildrenStartFromSelection() {
            return false;
        }

        @Override
        protected boolean canChildrenPauseOnNode() {
            return false;
        }
    }

    // root(0) -> [w1(1), folder(2) -> [w2(3), wait(4), w3(5)], w4(6)]
    ProgramRootNode root = new ProgramRootNode();
    Waypoint w1 = new Waypoint("w1");
    Node folder = new Node("folder", true);
    Waypoint w2 = new Waypoint("w2");
    Node wait = new Node("wait", false);
    Waypoint w3 = new Waypoint("w3");
    Waypoint w4 = new Waypoint("w4");

    /**
     * Each test gets fresh node fields, so the tree is built anew and the text resource is set
     * before any error text is made.
     */
    @BeforeEach
    void buildProgram() {
        AbstractProgramNode.setTextResource(new TextResource());
        root.add(w1);
        root.add(folder);
        folder.add(w2);
        folder.add(wait);
        folder.add(w3);
        root.add(w4);
        prepare();
    }

    /** Gives ids and the program root in preorder, then builds the flow graph, as callers do. */
    void prepare() {
        // Preorder here matches the ids in the tree comment above, such as w2 at 3 and w4 at 6.
        List<AbstractProgramNode> nodes = new ArrayList<AbstractProgramNode>();
        for (Object each : Collections.list(root.preorderEnumeration()))
            nodes.add((AbstractProgramNode) each);
        for (AbstractProgramNode each : nodes) {
            each.setId(nodes.indexOf(each));
            each.setProgramRoot(root);
            // All nodes are cleared before any is linked; a test that inserts a node calls prepare
            // again so ids and links are rebuilt.
            each.clearExecutionFlowGraph();
        }
        for (AbstractProgramNode each : nodes)
            each.setExecutionFlowGraph();
    }

    /**
     * Records one object per change event, in event order, into the returned list, which the
     * caller then inspects.
     */
    List<Object> listenForChanges() {
        final List<Object> changed = new ArrayList<Object>();
        root.getComponent(ProgramModel.class).addTreeModelListener(new TreeModelListener() {
            @Override
            public void treeNodesChanged(TreeModelEvent e) {
                // An event about the root carries no children, so the root is taken from the end
                // of the event's path; otherwise the first changed child is recorded.
                changed.add(e.getChildren() == null ? e.getTreePath().getLastPathComponent() : e.getChildren()[0]);
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e) {
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e) {
            }

            @Override
            public void treeStructureChanged(TreeModelEvent e) {
            }
        });
        return changed;
    }

    /**
     * Set equality ignores order, so the assertions compare contents only.
     */
    static Set<Object> set(Object... nodes) {
        return new LinkedHashSet<Object>(List.of(nodes));
    }

    @Test
    void executionFlowGraph() {
        // The root runs its first child, and folder runs its own first child, w2.
        assertEquals(set(w1), root.getNextExecutionProgramNodes());
        assertEquals(set(w2), folder.getNextExecutionProgramNodes());
        assertEquals(set(w3), wait.getNextExecutionProgramNodes());
        // The last child of folder, w3, flows on to folder's next sibling, w4; w4 ends the program
        // with no successor.
        assertEquals(set(w4), w3.getNextExecutionProgramNodes());
        assertEquals(set(), w4.getNextExecutionProgramNodes());
        assertEquals(set(folder), w2.getPrevExecutionProgramNodes());
        assertEquals(set(w3), w4.getPrevExecutionProgramNodes());
    }

    @Test
    void nextExecutionNodeDecidesWhatRunsAfterIt() {
        Jump jump = new Jump(w1);
        // Jump goes in as folder's first child, ahead of w2, and names w1 as its successor.
        folder.insert(jump, 0);
        prepare();
        assertEquals(set(w1), jump.getNextExecutionProgramNodes());
        // w1 now has two predecessors: the root as before and the jump.
        assertEquals(set(root, jump), w1.getPrevExecutionProgramNodes());
    }

    @Test
    void positionNodesBackward() {
        // Backward from wait, the nearest Waypoint is w2; the Previous form leaves out wait
        // itself.
        assertEquals(set(w2), wait.getPreviousPositionNodes(Waypoint.class));
        assertEquals(set(w2), w2.getThisOrPreviousPositionNodes(Waypoint.class));
        // folder is no Waypoint, so the search steps back to w1 before it.
        assertEquals(set(w1), folder.getThisOrPreviousPositionNodes(Waypoint.class));
        // The pair holds w2's id, 3, beside the node.
        assertEquals(set(new Pair<Integer, Waypoint>(3, w2)), wait.getThisOrPreviousPositionNodePairsNoWrapAround(Waypoint.class));
    }

    @Test
    void positionNodesForward() {
        assertEquals(set(w3), wait.getNextPositionNodes(Waypoint.class));
        assertEquals(set(w3), w3.getThisOrNextPositionNodes(Waypoint.class));
        // wait's own subtree holds no Waypoint; the search still walks on to w3.
        assertEquals(set(w3), wait.getThisOrNextPositionNodes(Waypoint.class));
        // The pair holds w3's id, 5, beside the node.
        assertEquals(set(new Pair<Integer, Waypoint>(5, w3)), wait.getThisOrNextPositionNodePair(Waypoint.class));
        // The root is in the tree, but does not run after wait; no Restricted is in the tree.
        assertEquals(set(), wait.getThisOrNextPositionNodes(ProgramRootNode.class));
        assertEquals(set(), wait.getThisOrNextPositionNodePair(Restricted.class));
    }

    /**
     * The timeout runs the test on its own thread so that an endless search fails the test instead
     * of hanging the run.
     */
    @Test
    @Timeout(value = 5, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void cycleInFlowGraphEndsBothSearches() {
        // folder runs jump first and jump leads back to folder, a loop that never reaches w2.
        Jump jump = new Jump(folder);
        folder.insert(jump, 0);
        prepare();
        assertEquals(set(), jump.getNextPositionNodes(Waypoint.class));
        // No Restricted node exists, so the backward search must end on the loop with nothing
        // found.
        assertEquals(set(), jump.getPreviousPositionNodes(Restricted.class));
    }

    @Test
    void scriptGeneration() {
        // Each node writes one label line "label id name" in preorder, so script line n holds the
        // node with id n - 1.
        ScriptWriter writer = root.generateScriptCode(new ScriptWriter());
        assertEquals("label 0 Program\nlabel 1 w1\nlabel 2 folder\nlabel 3 w2\nlabel 4 wait\nlabel 5 w3\nlabel 6 w4\n", writer.toString());
        ScriptGeneratorLookup lookup = root.getScriptGeneratorLookup();
        assertSame(wait, lookup.getScriptGenerator(new ScriptWriter.ScriptPosition(5)));
        assertSame(folder, lookup.getScriptGenerator(new ScriptWriter.ScriptPosition(3)));

        // Turning off folder's label drops folder and its whole subtree, ids 2 to 5, while w4
        // still follows.
        folder.setGenerateProgramLabel(false);
        writer = root.generateScriptCode(new ScriptWriter());
        assertEquals("label 0 Program\nlabel 1 w1\nlabel 6 w4\n", writer.toString());
    }

    @Test
    void scriptErrors() {
        w2.setScriptError(new ScriptWriter.ScriptPosition(4));
        assertTrue(w2.hasScriptError());
        assertEquals("Program node: w2\nNode type: Node\nError position: line 3", w2.getScriptError().toString());

        // Clearing at the root also clears the error held by w2 deeper in the tree.
        root.clearScriptError();
        assertFalse(w2.hasScriptError());

        w3.setScriptError(new ScriptWriter.ScriptPosition(6));
        // Changing a node's text drops its script error.
        w3.textHasChanged();
        assertFalse(w3.hasScriptError());
    }

    @Test
    void definedFollowsChildren() {
        assertTrue(root.isDefined());
        wait.undefined = true;
        // One undefined child makes folder and then the root undefined, while the sibling w4 is
        // left as it was.
        assertTrue(folder.isUndefined());
        assertFalse(root.isDefined());
        assertFalse(w4.isUndefined());
    }

    @Test
    void childWhoseCheckThrowsCountsAsUndefined() {
        // The anonymous child throws from its check instead of answering.
        folder.add(new Node("broken", false) {
            @Override
            public boolean isUndefined() {
                throw new IllegalStateException("broken");
            }
        });
        // The exception does not reach the caller; folder reports itself undefined instead.
        assertTrue(folder.isUndefined());
    }

    @Test
    void notifications() {
        List<Object> changed = listenForChanges();
        // The title is the node name, and asking for it fires a change event for w1.
        assertEquals("w1", w1.getTreeTitleWidthAutoAdjust());
        w1.getTreeTitleWidthAutoAdjust();
        // The second call fired nothing, so only one event was recorded.
        assertEquals(List.of(w1), changed);

        changed.clear();
        w1.textHasChanged();
        // A text change notifies the root first, then the node itself.
        assertEquals(List.of(root, w1), changed);

        changed.clear();
        // A reference state change notifies only the node that owns the reference.
        w2.referenceStateChanged(null);
        assertEquals(List.of(w2), changed);

        // The selection path runs from the root through folder down to w3.
        w3.setSelected();
        assertArrayEquals(new Object[] { root, folder, w3 }, root.getComponent(ProgramSelectionModel.class).getSelectionPath().getPath());
    }

    @Test
    void substituteReferenceFiresOneChangeForSubtree() {
        List<Object> changed = listenForChanges();
        folder.substituteReference(null, null);
        // Substitution reaches folder and every descendant but not w1, which lies outside that
        // subtree.
        assertTrue(folder.substituted && w2.substituted && wait.substituted && w3.substituted);
        assertFalse(w1.substituted);
        // The subtree yields one change event, for folder, rather than one per node.
        assertEquals(List.of(folder), changed);
    }

    @Test
    void startPauseAndBreakpoints() {
        // Builds restricted, then inner under it, then deep under inner, so deep is two levels
        // below the restriction.
        Restricted restricted = new Restricted();
        Node inner = new Node("inner", true);
        Waypoint deep = new Waypoint("deep");
        root.add(restricted);
        restricted.add(inner);
        inner.add(deep);

        assertTrue(w1.canStartFromSelection() && w1.canPauseOnNode());
        // The restriction applies to descendants, not to the Restricted node itself.
        assertTrue(restricted.canStartFromSelection());
        assertFalse(deep.canStartFromSelection());
        assertFalse(deep.canPauseOnNode());
        // An unrestricted node has no label properties, and the result is null rather than an
        // empty array.
        assertNull(w1.getLabelProperties());
        // A node that may not pause is labelled "noBreak".
        assertArrayEquals(new String[] { "noBreak" }, deep.getLabelProperties());

        // Marking w2 as executing marks its ancestors folder and root too, but not its sibling
        // branch w1.
        w2.setExecuting(true);
        assertTrue(folder.isExecuting() && root.isExecuting());
        assertFalse(w1.isExecuting());
    }

    @Test
    void cloneCopiesSubtreeAndSharesNoState() {
        folder.setScriptError(new ScriptWriter.ScriptPosition(3));
        folder.getState().setChildrenLocked(true);
        folder.setExecuting(true);

        // The clone is made after the original gets an error, locked children and executing state,
        // so the checks below show which of these carry over.
        AbstractProgramNode copy = folder.clone();
        assertNull(copy.getParent());
        assertEquals(3, copy.getChildCount());
        assertNotSame(w2, copy.getChildAt(0));
        assertEquals("w2", copy.getChildAt(0).toString());
        // The error and the executing flag stay with the original; the clone also starts with no
        // flow links.
        assertFalse(copy.hasScriptError() || copy.isExecuting());
        assertTrue(copy.getNextExecutionProgramNodes().isEmpty() && copy.getPrevExecutionProgramNodes().isEmpty());
        // The lock state is a separate object with the same value, true.
        assertNotSame(folder.getState(), copy.getState());
        assertTrue(copy.getState().isChildrenLocked());
        assertTrue(folder.hasScriptError());
    }

    @Test
    void treeQueries() {
        // getNodeOfType counts the node itself, then its ancestors, and returns null when none
        // match.
        assertSame(w2, w2.getNodeOfType(Waypoint.class));
        assertSame(root, w2.getNodeOfType(ProgramRootNode.class));
        assertNull(w2.getNodeOfType(Jump.class));
        // Unlike getNodeOfType, the node itself is skipped, so w2, a Node, yields folder.
        assertSame(folder, w2.getNearestAncestorOfClass(Node.class));
        // No ancestor of w2 is a Waypoint, so the result is null.
        assertNull(w2.getNearestAncestorOfClass(Waypoint.class));

        // The first predicate picks the match and the second decides which nodes are searched
        // below.
        assertTrue(root.isNodeOrDescendantNodesMatching(n -> n == w3, n -> true));
        // Refusing to search under folder hides w3, so no match is found.
        assertFalse(root.isNodeOrDescendantNodesMatching(n -> n == w3, n -> n != folder));

        // Counts the root and all six nodes below it.
        assertEquals(7, root.countNodes());
        // Lists folder first, then its children in order.
        assertEquals(List.of(folder, w2, wait, w3), folder.getProgramEntitiesInSubtree(new ArrayList<Object>()));
        // wait sits under folder, child 1 of root, and w4 is child 2; the two methods answer 1 and
        // 2.
        assertEquals(1, wait.getIndexBefore(w4));
        assertEquals(2, wait.getIndexAfter(w4));
    }
}
