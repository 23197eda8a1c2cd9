/*
 * Selects a node by the full path from the tree root down to it, replacing any earlier selection.
 */
package com.ur.polyscope.program.nodes;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public class ProgramSelectionModel extends DefaultTreeSelectionModel {

    public void setSelected(AbstractProgramNode node) {
        setSelectionPath(new TreePath(node.getPath()));
    }
}
