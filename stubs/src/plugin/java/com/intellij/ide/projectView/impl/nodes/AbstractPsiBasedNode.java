// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.nodes.AbstractPsiBasedNode (not in kotlin-compiler): a project view node over a PSI element; its children and presentation come from the code's getChildrenImpl() and updateImpl().
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Collection;
import java.util.Collections;

public abstract class AbstractPsiBasedNode<Value> extends ProjectViewNode<Value> {
    protected AbstractPsiBasedNode(Project project, Value value, ViewSettings viewSettings) {
        super(project, value, viewSettings);
    }

    protected abstract PsiElement extractPsiFromValue();

    protected abstract Collection<? extends AbstractTreeNode> getChildrenImpl();

    protected abstract void updateImpl(PresentationData data);

    @Override
    public final Collection<? extends AbstractTreeNode> getChildren() {
        Collection<? extends AbstractTreeNode> children = isValid() ? getChildrenImpl() : null;
        return children == null ? Collections.emptyList() : children;
    }

    @Override
    protected void update(PresentationData presentation) {
        if (isValid()) {
            updateImpl(presentation);
        }
    }

    public boolean isValid() {
        PsiElement psi = extractPsiFromValue();
        return psi != null && psi.isValid();
    }

    protected boolean isDeprecated() {
        return false;
    }

    @Override
    public VirtualFile getVirtualFile() {
        PsiElement psi = extractPsiFromValue();
        if (psi instanceof PsiDirectory) {
            return ((PsiDirectory) psi).getVirtualFile();
        }
        PsiFile file = psi == null ? null : psi.getContainingFile();
        return file == null ? null : file.getVirtualFile();
    }

    /** The file is this node's file or lies under its directory. */
    @Override
    public boolean contains(VirtualFile file) {
        VirtualFile own = getVirtualFile();
        return own != null && file != null && VfsUtilCore.isAncestor(own, file, false);
    }
}
