// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode (not in kotlin-compiler): a project view node of a directory; its children are its folders and files that the filter lets through.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PsiDirectoryNode extends BasePsiNode<PsiDirectory> {
    private final PsiFileSystemItemFilter filter;

    public PsiDirectoryNode(Project project, PsiDirectory value, ViewSettings viewSettings) {
        this(project, value, viewSettings, null);
    }

    public PsiDirectoryNode(Project project, PsiDirectory value, ViewSettings viewSettings,
                            PsiFileSystemItemFilter filter) {
        super(project, value, viewSettings);
        this.filter = filter;
    }

    public PsiFileSystemItemFilter getFilter() {
        return filter;
    }

    @Override
    protected Collection<? extends AbstractTreeNode> getChildrenImpl() {
        // Lists every subdirectory and then every file that the filter lets through, and ignores
        // the view settings; IntelliJ builds these children through ProjectViewDirectoryHelper,
        // which follows settings such as compact middle packages.
        List<AbstractTreeNode<?>> children = new ArrayList<>();
        for (PsiDirectory directory : getValue().getSubdirectories()) {
            if (filter == null || filter.shouldShow(directory)) {
                children.add(new PsiDirectoryNode(myProject, directory, getSettings(), filter));
            }
        }
        for (PsiFile file : getValue().getFiles()) {
            if (filter == null || filter.shouldShow(file)) {
                children.add(new PsiFileNode(myProject, file, getSettings()));
            }
        }
        for (AbstractTreeNode<?> child : children) {
            child.setParent(this);
        }
        return children;
    }

    @Override
    protected void updateImpl(PresentationData data) {
        data.setPresentableText(getValue().getName());
        setupIcon(data, getValue());
    }

    /** The directory's icon; a plain directory node shows none. */
    protected void setupIcon(PresentationData data, PsiDirectory psiDirectory) {
    }
}
