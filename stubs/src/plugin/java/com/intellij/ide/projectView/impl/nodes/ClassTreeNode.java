// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.nodes.ClassTreeNode (IDE platform, not
// in kotlin-compiler): the project view's node of a class, shown by its name; the callers read its class.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;

import java.util.Collection;
import java.util.Collections;

public class ClassTreeNode extends BasePsiNode<PsiClass> {
    public ClassTreeNode(Project project, PsiClass value, ViewSettings viewSettings) {
        super(project, value, viewSettings);
    }

    public PsiClass getPsiClass() {
        return getValue();
    }

    @Override
    protected Collection<? extends AbstractTreeNode> getChildrenImpl() {
        return Collections.emptyList();
    }

    @Override
    protected void updateImpl(PresentationData data) {
        data.setPresentableText(getValue().getName());
    }
}
