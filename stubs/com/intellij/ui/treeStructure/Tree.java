// Stand-in for the IntelliJ Platform's Tree: a tree component.
package com.intellij.ui.treeStructure;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class Tree extends JTree {
    public Tree(TreeModel model) {
        super(model);
    }
}
