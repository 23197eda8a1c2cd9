package com.ur.polyscope.program.nodes;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * The tree model of a program; its listeners hear each node change.
 */
public class ProgramModel extends DefaultTreeModel {

    public ProgramModel(TreeNode root) {
        super(root);
    }
}
