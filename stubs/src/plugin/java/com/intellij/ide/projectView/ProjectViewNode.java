// Stand-in for IntelliJ's com.intellij.ide.projectView.ProjectViewNode (not in kotlin-compiler): a project view node that holds its value, its view settings and the project.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class ProjectViewNode<T> extends AbstractTreeNode<T> {
    private final ViewSettings settings;

    protected ProjectViewNode(Project project, T value, ViewSettings viewSettings) {
        super(project, value);
        this.settings = viewSettings;
    }

    /** Whether the file is shown under this node. */
    public abstract boolean contains(VirtualFile file);

    public VirtualFile getVirtualFile() {
        return null;
    }

    public final ViewSettings getSettings() {
        return settings;
    }
}
