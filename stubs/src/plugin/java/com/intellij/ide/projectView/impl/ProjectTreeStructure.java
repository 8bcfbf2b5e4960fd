// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.ProjectTreeStructure (not in kotlin-compiler): the tree structure of a project view pane, rooted at the node the code's createRoot() builds.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;

public abstract class ProjectTreeStructure extends ProjectAbstractTreeStructureBase implements ViewSettings {
    private final String id;
    private AbstractTreeNode root;

    protected ProjectTreeStructure(Project project, String id) {
        super(project);
        this.id = id;
    }

    /** The project's node; the code's structures give their own. */
    protected AbstractTreeNode createRoot(Project project, ViewSettings settings) {
        return new ProjectViewProjectNode(project, settings);
    }

    @Override
    public synchronized Object getRootElement() {
        if (root == null) {
            root = createRoot(myProject, this);
        }
        return root;
    }
}
