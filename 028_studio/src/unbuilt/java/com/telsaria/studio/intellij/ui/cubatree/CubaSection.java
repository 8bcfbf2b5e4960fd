/*
 * Abstract base for named section nodes in the custom tree. The name is both the node's value and
 * its displayed text, and the weight is fixed at construction for ordering among sibling sections.
 * An optional icon goes on the template presentation. contains answers by building the children
 * and asking them, and the node factories pass the subclass's getFilter to directory nodes.
 */
package com.telsaria.studio.intellij.ui.cubatree;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.projectView.impl.nodes.PsiFileNode;
import com.intellij.ide.projectView.impl.nodes.PsiFileSystemItemFilter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

import java.util.List;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CubaSection extends ProjectViewNode<String> {
    private int weight;

    protected CubaSection(Project project, final String name, final ViewSettings viewSettings,
                          int weight) {
        this(project, name, viewSettings, weight, null);
    }

    protected CubaSection(Project project, final String name, final ViewSettings viewSettings,
                          int weight, @Nullable Icon icon) {
        super(project, name, viewSettings);
        this.myName = name;
        this.weight = weight;
        // A null icon leaves the template presentation's icon untouched.
        if (icon != null)
            getTemplatePresentation().setIcon(icon);
    }

    public int getWeight() {
        return weight;
    }

    @Override
    protected void update(@NotNull PresentationData presentation) {
        presentation.setPresentableText(myName);
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
        // Children are built once here and reused by both checks, since getChildren may rebuild
        // them on each call.
        List<ProjectViewNode> children = StreamEx.of(getChildren())
                .select(ProjectViewNode.class).toList();
        // A direct match on a child's file is tried before asking each child recursively.
        return StreamEx.of(children).anyMatch(n -> file.equals(n.getVirtualFile()))
                || StreamEx.of(children).anyMatch(n -> n.contains(file));
    }

    protected PsiDirectoryNode createPsiDirectoryNode(PsiDirectory psiDirectory) {
        return new PsiDirectoryNode(myProject, psiDirectory, getSettings(), getFilter());
    }

    protected PsiFileNode createPsiFileNode(@NotNull PsiFile psiFile) {
        // File nodes take no filter; filtering applies only through directory nodes.
        return new PsiFileNode(myProject, psiFile, getSettings());
    }

    @Nullable
    protected PsiFileSystemItemFilter getFilter() {
        // Null means directory nodes show everything unless a subclass supplies a filter.
        return null;
    }
}
