// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.ProjectAbstractTreeStructureBase (not in kotlin-compiler): the project view's tree structure: a root node and each node's children.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.ui.tree.LeafState;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ProjectAbstractTreeStructureBase {
    protected final Project myProject;

    protected ProjectAbstractTreeStructureBase(Project project) {
        this.myProject = project;
    }

    public abstract Object getRootElement();

    /** The node's children as the code's nodes build them, each knowing its parent. */
    public Object[] getChildElements(Object element) {
        if (!(element instanceof AbstractTreeNode)) {
            return new Object[0];
        }
        AbstractTreeNode<?> node = (AbstractTreeNode<?>) element;
        Collection<AbstractTreeNode> nodes = new ArrayList<>(node.getChildren());
        // as the IDE's project view, the children pass through the project's tree structure providers
        if (node instanceof ProjectViewNode) {
            for (TreeStructureProvider provider : TreeStructureProvider.EP.getExtensions(myProject)) {
                nodes = provider.modify(node, nodes, ((ProjectViewNode<?>) node).getSettings());
            }
        }
        Object[] children = nodes.toArray();
        for (Object child : children) {
            ((AbstractTreeNode<?>) child).setParent(node);
        }
        return children;
    }

    /** The tree asks every node for its children. */
    public LeafState getLeafState(Object element) {
        return LeafState.DEFAULT;
    }

    public boolean isAlwaysLeaf(Object element) {
        return false;
    }

    public boolean isToBuildChildrenInBackground(Object element) {
        return false;
    }
}
