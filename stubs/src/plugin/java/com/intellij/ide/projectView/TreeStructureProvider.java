// Stand-in for IntelliJ's com.intellij.ide.projectView.TreeStructureProvider (not in kotlin-compiler): an extension that rewrites a node's children in the project view.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.extensions.ProjectExtensionPointName;

import java.util.Collection;

public interface TreeStructureProvider {
    ProjectExtensionPointName<TreeStructureProvider> EP = new ProjectExtensionPointName<>("com.intellij.treeStructureProvider");

    Collection<AbstractTreeNode> modify(AbstractTreeNode parent, Collection<AbstractTreeNode> children,
                                        ViewSettings settings);
}
