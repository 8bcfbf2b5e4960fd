// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode (not in kotlin-compiler): the project view's root node, whose value is the project; the code's subclasses give its children.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.Collections;

public class ProjectViewProjectNode extends ProjectViewNode<Project> {
    public ProjectViewProjectNode(Project project, ViewSettings viewSettings) {
        super(project, project, viewSettings);
    }

    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public void update(PresentationData presentation) {
        presentation.setPresentableText(getValue().getName());
    }

    /** Every file under the project's folder. */
    @Override
    public boolean contains(VirtualFile file) {
        VirtualFile base = getValue().getBaseDir();
        return base != null && VfsUtilCore.isAncestor(base, file, false);
    }
}
