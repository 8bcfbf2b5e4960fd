package com.telsaria.studio.intellij.ui.cubatree.middleware;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.telsaria.studio.intellij.ui.cubatree.CubaViewSettings;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.CubaTreeBundle.message;

/**
 * Top-level node that groups the services, beans and tests subsections.
 */
public class MiddlewareSection extends CubaSection {

    public MiddlewareSection(Project myProject,
                             CubaViewSettings cubaViewSettings,
                             int section) {
        super(myProject, message("Middleware.name"), cubaViewSettings, section);

        PresentationData presentation = getPresentation();
        presentation.setIcon(CubaIcons.Tree.Middleware);
    }

    /**
     * Creates new child nodes on every call, so no child is reused between refreshes. The list
     * order matches the weights the subsections pass, 0, 1 and 100500.
     */
    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        return Arrays.asList(
                new ServicesSubSection(myProject, getSettings()),
                new BeansSubSection(myProject, getSettings()),
                new TestsSubSection(myProject, getSettings())
        );
    }

}
