/*
 * Base class for every node of a program tree, built on Swing's DefaultMutableTreeNode, which adds
 * script generation, script-error state, definedness checks, reference substitution and change
 * notification to a ProgramModel found at a ProgramRootNode tree root. Script code is written as
 * scriptBegin, then the node's label and children, then scriptEnd; begin and end go through the
 * ScriptGeneratorLookup of the explicitly set program root. An execution flow graph links each
 * node to the nodes that run before and after it, derived from tree position by
 * computeNextExecutionNodes. The backward and forward position searches walk that graph to find
 * nodes of a requested class. The graph must be built first: clearExecutionFlowGraph on every
 * node, then setExecutionFlowGraph on every node, because each call also fills its successors'
 * predecessor sets. Text resources, a placeholder service provider and the definedness cache are
 * static and set by injection, so they are shared by all nodes.
 */
package com.ur.polyscope.program.nodes;

import com.google.common.collect.Sets;
import com.ur.lang.adt.Pair;
import com.ur.polyscope.program.PlaceholderOperationService;
import com.ur.polyscope.program.ProgramRootNode;
import com.ur.polyscope.program.internal.ProgramNodeDefinedCache;
import com.ur.polyscope.program.translations.TextResource;
import com.ur.polyscope.program.undoredo.ProgramEntitiesChange;
import com.ur.polyscope.program.undoredo.ProgramNodeChange;
import com.ur.polyscope.program.undoredo.SkipWhenProgramLoading;
import com.ur.polyscope.scriptwriter.ControllerInterfaceProgramNode;
import com.ur.polyscope.scriptwriter.ScriptError;
import com.ur.polyscope.scriptwriter.ScriptErrorGenerator;
import com.ur.polyscope.scriptwriter.ScriptGenerator;
import com.ur.polyscope.scriptwriter.ScriptGeneratorLookup;
import com.ur.polyscope.scriptwriter.ScriptWriter;
import com.ur.reference.Reference;
import com.ur.reference.ReferenceOwner;
import com.ur.swing.SwingUtil;
import com.ur.swing.taskprogress.counter.ProgressCounter;
import com.ur.util.CollectionUtils;
import com.ur.util.Optional;
import com.ur.util.Predicate;
import com.ur.util.logging.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Most runtime state is transient, so default serialization keeps only nodeTypeName and
 * oldTreeTitle; the flow-set getters recreate their sets when they find them null.
 */
public abstract class AbstractProgramNode extends DefaultMutableTreeNode implements ScriptGenerator, Cloneable, ReferenceOwner,
        ProgramNodeTraversal, ControllerInterfaceProgramNode, ProgramNode, Undefineable {

    /**
     * isOfSort in this class answers false for every sort, so a node belongs to a sort only where
     * a subclass overrides it.
     */
    public enum ProgramNodeSort {
        TOP_LEVEL, PRE_PROGRAM
    }

    /**
     * Default cache that keeps nothing and computes definedness directly from isUndefined each
     * time; setProgramNodeDefinedCache replaces it for all nodes at once.
     */
    private static ProgramNodeDefinedCache programNodeDefinedCache = new ProgramNodeDefinedCache() {
        @Override
        public boolean isDefined(Undefineable programNode) {
            return !programNode.isUndefined();
        }
    };

    /**
     * getLabelProperties turns a node's type into a tree label property, except for breakBefore,
     * which counts as the default.
     */
    public enum BreakpointType {
        noBreak, breakBefore, breakAfter
    }

    private static TextResource textResource;

    private static Provider<PlaceholderOperationService> placeholderOperationServiceProvider;

    /**
     * This node's own error; setScriptError and TextChangeNotifier replace the object, while
     * clearScriptError empties it in place.
     */
    private transient ScriptError scriptError = new ScriptError();
    /**
     * Insertion-ordered flow edges; setExecutionFlowGraph fills the next set and adds to the
     * successors' previous sets.
     */
    private transient LinkedHashSet<AbstractProgramNode> prevExecutionProgramNodes = new LinkedHashSet<AbstractProgramNode>();
    private transient LinkedHashSet<AbstractProgramNode> nextExecutionProgramNodes = new LinkedHashSet<AbstractProgramNode>();

    /**
     * Marks a node that has no id yet; setScriptError shows the id as the error line position, and
     * the position-pair searches pair each found node with it.
     */
    public static final int UNDECORATED_NODE_ID = -1;
    private transient int id = UNDECORATED_NODE_ID;

    /**
     * Kept equal across a subtree by setGenerateProgramLabel, which pushes the value down to every
     * descendant node.
     */
    private transient boolean generateProgramLabel = true;
    private transient boolean isExecuting = false;
    private transient boolean unregisterProgramReferencesOnDelete = true;

    /**
     * Set explicitly, apart from the Swing root returned by getRoot; scriptBegin and scriptEnd do
     * nothing while it is null and otherwise cast it to ScriptGeneratorProvider.
     */
    private transient AbstractProgramNode programRootNode;

    /**
     * setState and clone copy the state, so no two nodes share one instance through these paths.
     */
    private transient LockChildState state = new LockChildState();

    private transient ProgramNodeType type;

    /**
     * Starts as "Node"; setScriptError reports it as the node type label of an error.
     */
    private String nodeTypeName;

    /**
     * Last title given to the tree, so getTreeTitleWidthAutoAdjust can tell when the text changed.
     */
    private String oldTreeTitle;

    @Inject
    public static void setTextResource(TextResource textResource) {
        AbstractProgramNode.textResource = textResource;
    }

    @Inject
    public static void setPlaceholderOperationServiceProvider(Provider<PlaceholderOperationService> placeholderOperationServiceProvider) {
        AbstractProgramNode.placeholderOperationServiceProvider = placeholderOperationServiceProvider;
    }

    /**
     * Replaces the default no-cache implementation declared above.
     */
    @Inject
    private static void setProgramNodeDefinedCache(ProgramNodeDefinedCache programNodeDefinedCache) {
        AbstractProgramNode.programNodeDefinedCache = programNodeDefinedCache;
    }

    /**
     * The first call always notifies, since oldTreeTitle starts null and a String never equals
     * null; after that the model is told only when toString gives new text, so the tree can
     * re-measure that row.
     */
    public final String getTreeTitleWidthAutoAdjust() {
        String newTreeTitle = this.toString();
        if (!newTreeTitle.equals(oldTreeTitle)) {
            oldTreeTitle = newTreeTitle;
            ProgramModel programTreeModel = getProgramTreeModel();
            if (programTreeModel != null)
                programTreeModel.nodeChanged(this);
        }
        return oldTreeTitle;
    }

    protected void setNodeTypeName(String nodeTypeName) {
        this.nodeTypeName = nodeTypeName;
    }

    /**
     * Two spaces per level, so a level of 3 gives six spaces, and a level of zero or below gives
     * an empty string.
     */
    public static String indent(int level) {
        String s = "";
        while (level-- > 0)
            s += "  ";
        return s;
    }

    /**
     * Default type with both flags false; clone passes isChildrenAllowed and isPlaceHolderRequired
     * in this order, so such a node takes no children and needs no placeholder.
     */
    public AbstractProgramNode() {
        this(new ProgramNodeTypeImpl(false, false));
    }

    public AbstractProgramNode(ProgramNodeType type) {
        super();
        this.type = type;
        this.nodeTypeName = "Node";
    }

    /**
     * Goes through the shared cache, which may answer from a stored result; isUndefined is the
     * uncached check it builds on.
     */
    public boolean isDefined() {
        return programNodeDefinedCache.isDefined(this);
    }

    public LockChildState getState() {
        return state;
    }

    public void setState(LockChildState state) {
        this.state = new LockChildState(state);
    }

    public boolean isOfSort(ProgramNodeSort sort) {
        return false;
    }

    public boolean isUnregisterProgramReferencesOnDelete() {
        return unregisterProgramReferencesOnDelete;
    }

    @ProgramNodeChange
    public void setUnregisterProgramReferencesOnDelete(boolean unregisterProgramReferencesOnDelete) {
        this.unregisterProgramReferencesOnDelete = unregisterProgramReferencesOnDelete;
    }

    /**
     * The decision climbs the tree: each node asks its parent's canChildrenStartFromSelection,
     * which by default asks the grandparent, and so on. A node with no parent answers true and a
     * parent that is not an AbstractProgramNode answers false, so a subclass that overrides
     * canChildrenStartFromSelection rules for its whole subtree.
     */
    public boolean canStartFromSelection() {
        return nullSafeCanChildrenStartFromSelection();
    }

    protected boolean canChildrenStartFromSelection() {
        return nullSafeCanChildrenStartFromSelection();
    }

    private boolean nullSafeCanChildrenStartFromSelection() {
        TreeNode parent = getParent();
        if (parent == null)
            return true;
        if (parent instanceof AbstractProgramNode)
            return ((AbstractProgramNode) parent).canChildrenStartFromSelection();
        return false;
    }

    /**
     * Climbs the ancestors like canStartFromSelection: true at a parentless node, false under a
     * parent that is not an AbstractProgramNode, and any overriding canChildrenPauseOnNode decides
     * for its subtree.
     */
    public boolean canPauseOnNode() {
        return nullSafeCanChildrenPauseOnNode();
    }

    protected boolean canChildrenPauseOnNode() {
        return nullSafeCanChildrenPauseOnNode();
    }

    private boolean nullSafeCanChildrenPauseOnNode() {
        TreeNode parent = getParent();
        if (parent == null)
            return true;
        if (parent instanceof AbstractProgramNode)
            return ((AbstractProgramNode) parent).canChildrenPauseOnNode();
        return false;
    }

    public BreakpointType getBreakPointType() {
        return BreakpointType.breakBefore;
    }

    /**
     * A node that cannot pause is shown as noBreak whatever type it declares. With the base type
     * breakBefore, a pausable node yields null and a non-pausable one yields {"noBreak"}; a
     * subclass reporting breakAfter on a pausable node yields {"breakAfter"}.
     */
    public String[] getLabelProperties() {
        BreakpointType bpType = getBreakPointType();

        if (!canPauseOnNode())
            bpType = BreakpointType.noBreak;

        if (bpType == BreakpointType.breakBefore)
            return null;
        return new String[] { bpType.name() };
    }

    /**
     * This method is marked as {@link Deprecated} as it should be avoided where
     * possible. Use {@link #getProgramNodeType()} to get the
     * {@link ProgramNodeType} instead.
     */
    @Deprecated
    public ProgramNodeType getNodeType() {
        return type;
    }

    public ProgramNodeType getProgramNodeType() {
        return type;
    }

    @ProgramNodeChange
    public void setProgramNodeType(ProgramNodeType type) {
        this.type = type;
    }

    public boolean getGenerateProgramLabel() {
        return generateProgramLabel;
    }

    /**
     * Children are visited only when the type allows them; children is null on a node that never
     * had a child added, which the guard also covers.
     */
    public void setGenerateProgramLabel(boolean generateProgramLabel) {
        this.generateProgramLabel = generateProgramLabel;
        if (!getNodeType().isChildrenAllowed() || children == null)
            return;
        for (AbstractProgramNode each : CollectionUtils.filter(children, AbstractProgramNode.class)) {
            each.setGenerateProgramLabel(generateProgramLabel);
        }
    }

    /**
     * Get the model of the program that this node is part of. This will only
     * work if this node is part of a program tree with a root of
     * ProgramRootNode.
     *
     * @return the models of the program that this node is part of
     */
    public ProgramModel getProgramTreeModel() {
        // Walks to the Swing root, not to programRootNode, so a node outside a tree rooted at
        // ProgramRootNode gets null and its change notifications are skipped.
        TreeNode root = getRoot();
        if (root instanceof ProgramRootNode)
            return ((ProgramRootNode) root).getComponent(ProgramModel.class);
        return null;
    }

    @SkipWhenProgramLoading
    public void textHasChanged() {
        // Runs the notifier on the Swing event thread and blocks the caller until it finishes.
        SwingUtil.invokeAndWait(new TextChangeNotifier());
    }

    /**
     * Notifies the topmost program node first, then this node. The finally block makes the second
     * notification and the script-error reset happen even when the first notification throws. Each
     * failure is only logged, and nothing happens when the node has no model.
     */
    private class TextChangeNotifier implements Runnable {
        @Override
        public void run() {
            ProgramModel ptm = getProgramTreeModel();
            if (ptm != null) {
                try {
                    AbstractProgramNode node = getRootProgramNode();
                    ptm.nodeChanged(node);
                } catch (RuntimeException e) {
                    Log.error("Failed notifying node change", e);
                } finally {
                    if (scriptError.hasError())
                        scriptError = new ScriptError();
                    try {
                        ptm.nodeChanged(AbstractProgramNode.this);
                    } catch (RuntimeException e) {
                        Log.error("Failed notifying node change", e);
                    }
                }
            }
        }

        /**
         * Keeps the last node the ancestor iterator yields, or this node when it yields none.
         */
        private AbstractProgramNode getRootProgramNode() {
            ProgramNodeAncestorIterator iterator = new ProgramNodeAncestorIterator(AbstractProgramNode.this);
            AbstractProgramNode rootProgramNode = AbstractProgramNode.this;
            while (iterator.hasNext())
                rootProgramNode = iterator.next();
            return rootProgramNode;
        }
    };

    public boolean isSuppressible() {
        return true;
    }

    /**
     *
     * @return the index of this node which switches to toInsert node when
     *         toInsert is inserted into the parent where the index is the index
     *         of this node.
     */
    public int getIndexBefore(AbstractProgramNode toInsert) {
        return getParent().getIndex(this);
    }

    /**
     *
     * @return the index of this node when toInsert is inserted into the parent
     *         where the index is the index of this node after insertion of the
     *         node. In this case the toInsert node is added after this node.
     */
    public int getIndexAfter(AbstractProgramNode toInsert) {
        return getParent().getIndex(this) + 1;
    }

    @Override
    public ScriptError getScriptError() {
        return scriptError;
    }

    /**
     * Builds a fresh error from this node's text, its type name and its id as line position, so an
     * unset id shows as -1; markAsChanged then redraws the node.
     */
    @Override
    public void setScriptError(ScriptWriter.ScriptPosition scriptPosition) {
        scriptError = new ScriptError(textResource.programNode(), this.toString());
        scriptError.addLabel(textResource.programNodeTypeRaw(), nodeTypeName);
        scriptError.addLabel(textResource.errorPosition(), textResource.linePosition(Integer.toString(getId())));
        markAsChanged();
    }

    @Override
    public boolean hasScriptError() {
        return scriptError.hasError();
    }

    protected void markAsChanged() {
        ProgramModel programTreeModel = getProgramTreeModel();
        if (programTreeModel != null)
            programTreeModel.nodeChanged(this);
    }

    @Override
    public void clearScriptError() {
        // The model is told of a change only when an error was actually present.
        if (hasScriptError()) {
            scriptError.clear();
            markAsChanged();
        }

        // Recursion reaches every child that generates script errors, whether or not the type
        // allows children, so one call clears the whole subtree.
        if (children == null)
            return;
        for (Object child : CollectionUtils.filter(children, ScriptErrorGenerator.class))
            ((ScriptErrorGenerator) child).clearScriptError();
    }

    public boolean isExecuting() {
        return isExecuting;
    }

    /**
     * Propagates both true and false upward, stopping at the first ancestor that is not an
     * AbstractProgramNode or does not allow children.
     */
    public void setExecuting(boolean isExecuting) {
        this.isExecuting = isExecuting;
        if (parent instanceof AbstractProgramNode && ((AbstractProgramNode) parent).getNodeType().isChildrenAllowed()) {
            ((AbstractProgramNode) parent).setExecuting(isExecuting);
        }
    }

    /**
     * The label is written even for nodes whose type takes no children; only writing the children
     * depends on the type.
     */
    public ScriptWriter generateLabeledChildren(ScriptWriter writer) {
        writer.writeProgramLabel(this);
        if (getNodeType().isChildrenAllowed())
            writer.writeChildren(children);
        return writer;
    }

    @ProgressCounter
    public ScriptWriter generateScriptCode(ScriptWriter writer) {
        scriptBegin(writer);
        generateLabeledChildren(writer);
        scriptEnd(writer);
        return writer;
    }

    /**
     * True when the ancestor walk that getNodeOfType starts from this node yields an instance of
     * type.
     */
    protected boolean containsType(Class<?> type) {
        if (getNodeOfType(type) != null)
            return true;
        return false;
    }

    /**
     *
     * @param ofType defines the type that is being searched for.
     * @return the first node found of the type, or null
     */
    public <T> T getNodeOfType(Class<T> ofType) {
        return getFirstNodeOfType(ofType, Collections.singletonList(this));
    }

    /**
     *
     * @param ofType defines the type that is being searched for.
     * @param nodes are the nodes the search starts from
     * @return the first node found of the type, or null
     */
    private <T> T getFirstNodeOfType(Class<T> ofType, List<AbstractProgramNode> nodes) {
        for (ProgramNodeAncestorIterator iterator = new ProgramNodeAncestorIterator(nodes); iterator.hasNext();) {
            AbstractProgramNode ancestor = iterator.next();
            if (ofType.isInstance(ancestor))
                return ofType.cast(ancestor);
        }
        return null;
    }

    /**
     * Initialize Clone
     */
    @Override
    public AbstractProgramNode clone() {
        AbstractProgramNode newNode = (AbstractProgramNode) super.clone();
        newNode.allowsChildren = this.allowsChildren;
        newNode.nextExecutionProgramNodes = new LinkedHashSet<AbstractProgramNode>();
        newNode.prevExecutionProgramNodes = new LinkedHashSet<AbstractProgramNode>();
        newNode.isExecuting = false;
        newNode.scriptError = new ScriptError();
        newNode.state = new LockChildState(this.state);
        newNode.type = new ProgramNodeTypeImpl(this.type.isChildrenAllowed(), this.type.isPlaceHolderRequired());

        // walk all child nodes and clone them as well.
        if (children == null || !getNodeType().isChildrenAllowed())
            return newNode;
        for (AbstractProgramNode each : CollectionUtils.filter(children, AbstractProgramNode.class)) {
            newNode.add(each.clone());
        }

        return newNode;
    }

    public AbstractProgramNode getProgramRoot() {
        return programRootNode;
    }

    public void setProgramRoot(AbstractProgramNode programRootNode) {
        this.programRootNode = programRootNode;
    }

    /**
     * Checks this node and, recursively, the children accepted by the filter
     * against the matching predicate. Children rejected by the filter are
     * skipped together with their subtrees.
     *
     * @param matchingPredicate the node type search predicate
     * @param filter the node filter predicate
     * @return true if found exists somewhere in the tree of nodes that the
     *         filter allows, false otherwise.
     */
    public boolean isNodeOrDescendantNodesMatching(Predicate<AbstractProgramNode> matchingPredicate,
            Predicate<AbstractProgramNode> filter) {

        if (matchingPredicate.test(this))
            return true;
        for (Enumeration childrenEnumeration = children(); childrenEnumeration.hasMoreElements();) {
            AbstractProgramNode child = (AbstractProgramNode) childrenEnumeration.nextElement();
            if (filter.test(child) && child.isNodeOrDescendantNodesMatching(matchingPredicate, filter))
                return true;
        }
        return false;
    }

    @Override
    public <X> Set<X> getThisOrPreviousPositionNodes(Class<X> c) {

        return getThisOrPreviousPositionNodes(c, new HashSet<>());
    }

    public <X> Set<Pair<Integer, X>> getThisOrPreviousPositionNodePairsNoWrapAround(Class<X> c) {

        return getThisOrPreviousPositionNodePairsNoWrapAround(c, new HashSet<>());
    }

    @Override
    public <X> Set<X> getPreviousPositionNodes(Class<X> c) {

        Set<AbstractProgramNode> prevProgramNodes = getPrevExecutionProgramNodes();
        Set<X> positionNodes = new HashSet<>();
        Set<AbstractProgramNode> visitedNodes = new HashSet<>();
        for (AbstractProgramNode p : prevProgramNodes) {

            positionNodes.addAll(p.getThisOrPreviousPositionNodes(c, visitedNodes));

        }
        return positionNodes;
    }

    /**
     * Backward depth-first walk that stops at the first match on each path. For A→B→C searched
     * from C, a match at B returns {B} and A is never reached. The visited set ends the walk at
     * loops in the flow graph and makes a node seen twice contribute nothing the second time.
     */
    private <X> Set<X> getThisOrPreviousPositionNodes(Class<X> c, Set<AbstractProgramNode> visitedNodes) {

        if (visitedNodes.contains(this))
            return new HashSet<>();

        visitedNodes.add(this);

        if (c.isAssignableFrom(this.getClass())) {

            Set<X> set = new HashSet<>();
            //it's this node, so we can safely cast the object
            set.add((X) this);
            return set;
        }
        Set<AbstractProgramNode> prevProgramNodes = getPrevExecutionProgramNodes();
        Set<X> positionNodes = new HashSet<>();

        for (AbstractProgramNode p : prevProgramNodes) {

            positionNodes.addAll(p.getThisOrPreviousPositionNodes(c, visitedNodes));

        }
        return positionNodes;
    }

    /**
     * Same walk as above but pairs each match with its id and keeps discovery order. It follows
     * getPrevExecutionProgramNodesNoWrapAround, which subclasses can narrow.
     */
    private <X> Set<Pair<Integer, X>> getThisOrPreviousPositionNodePairsNoWrapAround(Class<X> c,
            Set<AbstractProgramNode> visitedNodes) {

        if (visitedNodes.contains(this))
            return new HashSet<>();

        visitedNodes.add(this);

        if (c.isAssignableFrom(this.getClass())) {

            Set<Pair<Integer, X>> set = new LinkedHashSet<>();
            //it's this node, so we can safely cast the object
            set.add(new Pair<Integer, X>(id, (X) this));

            return set;
        }
        Set<AbstractProgramNode> prevProgramNodes = getPrevExecutionProgramNodesNoWrapAround();
        Set<Pair<Integer, X>> positionNodes = new LinkedHashSet<>();

        for (AbstractProgramNode p : prevProgramNodes) {

            positionNodes.addAll(p.getThisOrPreviousPositionNodePairsNoWrapAround(c, visitedNodes));

        }
        return positionNodes;
    }

    @Override
    public <X> Set<X> getNextPositionNodes(Class<X> c) {

        Set<AbstractProgramNode> nextProgramNodes = getNextExecutionProgramNodes();
        Set<X> positionNodes = new LinkedHashSet<>();
        for (AbstractProgramNode p : nextProgramNodes) {

            positionNodes.addAll(p.getThisOrNextPositionNodes(c));
        }
        return positionNodes;
    }

    @Override
    public <X> Set<X> getThisOrNextPositionNodes(Class<X> c) {

        // The search is skipped, and the result is empty, when the program tree holds no
        // instance of c.
        if (nodeTypeExistsInTree(c)) {
            Set<Pair<Integer, X>> set = findNextExecutionNodesOfClass(c);
            Set<X> result = new LinkedHashSet<>();
            // Drops the ids from the pairs, keeping the order in which the search found the nodes.
            for (Pair<Integer, X> each : set) {
                result.add(each.getSecond());
            }
            return result;
        }
        return new HashSet<>();
    }



    /**
     * Same search as getThisOrNextPositionNodes, but returns the id-node pairs as found.
     */
    public <X> Set<Pair<Integer, X>> getThisOrNextPositionNodePair(Class<X> c) {

        if (nodeTypeExistsInTree(c)) {
            return findNextExecutionNodesOfClass(c);
        }
        return new HashSet<>();
    }





    /**
     * Breadth-wise forward search that begins with this node, so a matching start node yields just
     * {(id, this)}. Each round tests every node in the frontier. A match is recorded and not
     * expanded past; a non-match contributes its unvisited successors to the next round. The
     * search ends after a round that adds no new nodes.
     */
    private <X> Set<Pair<Integer, X>> findNextExecutionNodesOfClass(Class<X> c) {

        Set<Pair<Integer, X>> result = Sets.newLinkedHashSet();
        Set<AbstractProgramNode> nextNodes = Sets.newLinkedHashSet();
        nextNodes.add(this);
        Set<AbstractProgramNode> visitedNodes = Sets.newLinkedHashSet();

        boolean keepSearching = true;
        while (keepSearching) {

            Iterator<AbstractProgramNode> it = nextNodes.iterator();
            // The successors of a round are gathered in the field newNextSet so updateNextSet can
            // add to them; it is replaced with an empty set at the start of every round.
            newNextSet = new HashSet<AbstractProgramNode>();
            while (it.hasNext()) {

                AbstractProgramNode next = it.next();


                visitedNodes.add(next);
                Optional<X> programNodeAsClass = next.getProgramNodeAsClass(c, next);

                if(programNodeAsClass.isPresent()) {
                    result.add(new Pair<Integer, X>(next.id, programNodeAsClass.get()));
                }
                else {
                    updateNextSet(visitedNodes, next);
                }


                // Removing each processed node through the iterator leaves only the newly added
                // nodes in the frontier for the next round.
                it.remove();

            }
            if (newNextSet.isEmpty()) {
                keepSearching = false;
            } else {
                nextNodes.addAll(newNextSet);
            }

        }

        return result;
    }


    /**
     * Working set of findNextExecutionNodesOfClass; it is not transient and stays null until the
     * first forward search on this node.
     */
    Set<AbstractProgramNode> newNextSet;

    private void updateNextSet(Set<AbstractProgramNode> visitedNodes, AbstractProgramNode next) {

        for (AbstractProgramNode programNode : next.getNextExecutionProgramNodes()) {

            if (!visitedNodes.contains(programNode)) {

                newNextSet.add(programNode);
            }
        }
    }

    /**
     * Breadth-first over the whole Swing tree from getRoot, so an early true ends the scan and a
     * tree with no instance of c is fully scanned once.
     */
    private boolean nodeTypeExistsInTree(Class<?> c) {

        for (Enumeration it = ((DefaultMutableTreeNode) getRoot()).breadthFirstEnumeration(); it.hasMoreElements(); ) {

            Object node = it.nextElement();
            // The enumeration covers the whole tree, from its root.
            if (c.isAssignableFrom(node.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A node matches when it is an instance of c, and the node itself is returned as that type.
     * This hook is protected, so a subclass can change what counts as a match during the forward
     * search.
     */
    @SuppressWarnings("unchecked")
    protected <X> Optional<X> getProgramNodeAsClass(Class<X> c, AbstractProgramNode programNode) {

        if (c.isAssignableFrom(programNode.getClass())) {

            return Optional.of((X) programNode);
        }

        return Optional.empty();
    }

    @Override
    public boolean isUndefined() {
        // In this class a node is undefined only through its children. The check uses each child's
        // isDefined, so undefinedness climbs the tree. Any exception during the check is logged
        // and counted as undefined.
        try {
            if (getNodeType().isChildrenAllowed() && children != null && hasUndefinedChild())
                return true;
        } catch (Exception e) {
            if (Log.canLog(Log.Level.ERROR))
                Log.error("Failed during child.isUndefined() call", e);
            return true;
        }

        return false;
    }

    private boolean hasUndefinedChild() {
        for (Object each : children) {
            if (each instanceof AbstractProgramNode && !((AbstractProgramNode)each).isDefined()) {
                if (Log.canLog(Log.Level.DEBUG))
                    Log.debug(each.toString() + ": is undefined in : " + this.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when the Swing root is not a ProgramRootNode.
     */
    public void setSelected() {
        TreeNode root = getRoot();
        if (root instanceof ProgramRootNode) {
            ProgramRootNode programRootNode = (ProgramRootNode) root;
            programRootNode.getComponent(ProgramSelectionModel.class).setSelected(this);
        }
    }

    /**
     * Called on the parent of a child that has finished. When a later sibling exists, a child that
     * is a NextExecutionNode chooses the successors itself; otherwise the next sibling follows.
     * For parent P with children [A, B], finishing A gives {B}. Finishing B asks P's parent what
     * follows P, climbing until some ancestor has a later sibling, and gives an empty set at the
     * top or under a node whose type takes no children.
     */
    public LinkedHashSet<AbstractProgramNode> computeNodeToExecuteAfterCompletingThisChild(AbstractProgramNode child) {
        if (getNodeType().isChildrenAllowed()) {
            int nextIndex = getIndex(child) + 1;
            if (nextIndex < getChildCount()) {
                if (child instanceof NextExecutionNode) {
                    NextExecutionNode nextExNode = (NextExecutionNode) child;
                    return nextExNode.getNodeToExecuteAfterThisBranch();
                }
                LinkedHashSet<AbstractProgramNode> ret = new LinkedHashSet<AbstractProgramNode>();
                ret.add((AbstractProgramNode) getChildAt(nextIndex));
                return ret;
            } else {
                AbstractProgramNode localParent = (AbstractProgramNode) getParent();
                if (localParent == null) {
                    return new LinkedHashSet<AbstractProgramNode>();
                } else {
                    return localParent.computeNodeToExecuteAfterCompletingThisChild(this);
                }
            }
        }
        return new LinkedHashSet<AbstractProgramNode>();
    }

    @Override
    public void accept(ProgramNodeVisitor visitor) {
    }

    /**
     * A container with children continues into its first child. An empty container or a node that
     * takes no children continues with whatever its parent says follows it, or with nothing when
     * it has no parent.
     */
    public LinkedHashSet<AbstractProgramNode> computeNextExecutionNodes() {
        if (getNodeType().isChildrenAllowed()) {
            LinkedHashSet<AbstractProgramNode> ret = new LinkedHashSet<AbstractProgramNode>();
            if (!isLeaf()) {
                ret.add((AbstractProgramNode) getFirstChild());
                return ret;
            } else {
                AbstractProgramNode localParent = (AbstractProgramNode) getParent();
                if (localParent == null) {
                    return new LinkedHashSet<AbstractProgramNode>();
                } else {
                    return localParent.computeNodeToExecuteAfterCompletingThisChild(this);
                }
            }
        } else {
            AbstractProgramNode localParent = (AbstractProgramNode) getParent();
            if (localParent == null) {
                return new LinkedHashSet<AbstractProgramNode>();
            } else {
                return localParent.computeNodeToExecuteAfterCompletingThisChild(this);
            }
        }
    }

    /**
     * Empties existing sets in place rather than replacing them, so a caller holding a returned
     * set sees it emptied too.
     */
    public void clearExecutionFlowGraph() {
        if (prevExecutionProgramNodes == null)
            prevExecutionProgramNodes = new LinkedHashSet<AbstractProgramNode>();
        else
            prevExecutionProgramNodes.clear();
        if (nextExecutionProgramNodes == null)
            nextExecutionProgramNodes = new LinkedHashSet<AbstractProgramNode>();
        else
            nextExecutionProgramNodes.clear();
    }

    /**
     * The next set is replaced but the successors' previous sets are only added to. Without a
     * clearExecutionFlowGraph pass over all nodes beforehand, stale predecessors from an earlier
     * layout would remain.
     */
    public void setExecutionFlowGraph() {
        nextExecutionProgramNodes = computeNextExecutionNodes();
        for (AbstractProgramNode p : nextExecutionProgramNodes) {
            p.getPrevExecutionProgramNodes().add(this);
        }
    }

    public Set<AbstractProgramNode> getPrevExecutionProgramNodes() {

        return getOrCreatePrevExecutionProgramNodes();
    }

    /**
     * Same set as getPrevExecutionProgramNodes in this class; subclasses can override it to leave
     * out edges for the no-wrap-around search.
     */
    protected Set<AbstractProgramNode> getPrevExecutionProgramNodesNoWrapAround() {

        return getOrCreatePrevExecutionProgramNodes();
    }

    private LinkedHashSet<AbstractProgramNode> getOrCreatePrevExecutionProgramNodes() {
        if (prevExecutionProgramNodes == null)
            prevExecutionProgramNodes = new LinkedHashSet<AbstractProgramNode>();
        return prevExecutionProgramNodes;
    }

    public Set<AbstractProgramNode> getNextExecutionProgramNodes() {
        if (nextExecutionProgramNodes == null)
            nextExecutionProgramNodes = new LinkedHashSet<AbstractProgramNode>();
        return nextExecutionProgramNodes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isTreeExpandable() {
        return true;
    }

    /**
     * Collects the program entities of this node and of all descendant nodes
     * that extend AbstractProgramNode into the given collection.
     *
     * @param programEntities the collection to add the entities to
     */
    public <T extends Collection<Object>> T getProgramEntitiesInSubtree(T programEntities) {
        T referenceEntities = (T) getReferenceEntities(programEntities);

        for (Enumeration childNodes = children(); childNodes.hasMoreElements();) {
            Object child = childNodes.nextElement();
            if (child instanceof AbstractProgramNode) {
                ((AbstractProgramNode) child).getProgramEntitiesInSubtree(programEntities);
            }
        }
        return referenceEntities;
    }

    public Collection<Object> getReferenceEntities(Collection<Object> programEntities) {
        programEntities.add(this);
        getInternalProgramEntities(programEntities);
        return programEntities;
    }

    /**
     * Hook for subclasses to add objects they own after the node itself.
     */
    protected void getInternalProgramEntities(Collection<Object> programEntities) {
        // default implementation is no-op
    }

    public int countNodes() {
        return countNodes(this);
    }

    /**
     * Counts the node plus all descendants, casting each child to AbstractProgramNode. A leaf
     * gives 1, and a node with two leaf children gives 3.
     */
    private int countNodes(AbstractProgramNode node) {
        int count = 1;
        int nChildren = node.getChildCount();
        for (int i = 0; i < nChildren; ++i) {
            count += countNodes((AbstractProgramNode) node.getChildAt(i));
        }
        return count;
    }

    /**
     * Hook returning true when this node replaced a reference; the base node holds none.
     */
    protected boolean doSubstituteReference(Object original, Object substitute) {
        return false;
    }

    /**
     * The search starts at the parent, so this node never counts, and it gives null when no
     * ancestor is assignable to c.
     */
    public Object getNearestAncestorOfClass(Class<?> c) {
        Object ancestor = null;
            for (TreeNode parentLocal = getParent(); parentLocal != null; parentLocal = parentLocal.getParent()) {
                if (c.isAssignableFrom(parentLocal.getClass())) {
                ancestor = parentLocal;
                    break;
                }
            }
        return ancestor;
    }

    @Override
    public void referenceStateChanged(Reference<?, ?> reference) {
        fireNodeChange();
    }

    /**
     * Substitution covers the whole subtree, but only this node is reported to the model, and only
     * when some node changed.
     */
    @Override
    public void substituteReference(Reference<?, ?> original, Reference<?, ?> substitute) {
        if (doSubstituteReferenceInSubtree(original, substitute))
            fireNodeChange();
    }

    private boolean doSubstituteReferenceInSubtree(Reference<?, ?> original, Reference<?, ?> substitute) {
        boolean result = false;
        // depthFirstEnumeration includes this node. Using |= instead of a short-circuit keeps
        // substituting in every node after the first change.
        for (Enumeration<?> e = depthFirstEnumeration(); e.hasMoreElements();) {
            Object element = e.nextElement();
            if (element instanceof AbstractProgramNode) {
                result |= ((AbstractProgramNode) element).doSubstituteReferenceAnnotated(original, substitute);
            }
        }
        return result;
    }

    @ProgramEntitiesChange
    private final boolean doSubstituteReferenceAnnotated(Reference<?, ?> original, Reference<?, ?> substitute) {
        return doSubstituteReference(original, substitute);
    }

    /**
     * Blocks until the Swing event thread has delivered the change; nodes without a model are
     * skipped.
     */
    private void fireNodeChange() {
        final ProgramModel programTreeModel = getProgramTreeModel();
        if (programTreeModel != null)
            SwingUtil.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    programTreeModel.nodeChanged(AbstractProgramNode.this);
                }
            });
    }

    /**
     * The program root must be a ScriptGeneratorProvider, since getScriptGenerator casts it; its
     * lookup marks where this node's script begins.
     */
    @Override
    public void scriptBegin(ScriptWriter scriptWriter) {
        if (programRootNode != null)
            getScriptGenerator(programRootNode).markBeginScript(this, scriptWriter);
    }

    @Override
    public void scriptEnd(ScriptWriter scriptWriter) {
        if (programRootNode != null)
            getScriptGenerator(programRootNode).markEndScript(this, scriptWriter);
    }

    private ScriptGeneratorLookup getScriptGenerator(AbstractProgramNode rootNode) {
        return ((ScriptGeneratorProvider) rootNode).getScriptGeneratorLookup();
    }

    /**
     * Wraps this node instead of copying it.
     */
    @Override
    public GenericProgramNode asGeneric() {
        return new GenericProgramNode(this);
    }

}
