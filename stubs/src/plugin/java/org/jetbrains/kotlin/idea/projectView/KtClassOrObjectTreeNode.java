// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.projectView.KtClassOrObjectTreeNode (not in
// kotlin-compiler): the project view's node of a Kotlin class or object; its children are the nested classes and
// objects when the view shows members, and it shows the class's name.
package org.jetbrains.kotlin.idea.projectView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.AbstractPsiBasedNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtDeclaration;

public class KtClassOrObjectTreeNode extends AbstractPsiBasedNode<KtClassOrObject> {
    public KtClassOrObjectTreeNode(Project project, KtClassOrObject classOrObject, ViewSettings settings) {
        super(project, classOrObject, settings);
    }

    @Override
    protected PsiElement extractPsiFromValue() {
        return getValue();
    }

    @Override
    protected Collection<? extends AbstractTreeNode> getChildrenImpl() {
        List<AbstractTreeNode> children = new ArrayList<>();
        KtClassOrObject value = getValue();
        if (value != null && getSettings() != null && getSettings().isShowMembers()) {
            for (KtDeclaration declaration : value.getDeclarations()) {
                if (declaration instanceof KtClassOrObject) {
                    children.add(new KtClassOrObjectTreeNode(getProject(), (KtClassOrObject) declaration, getSettings()));
                }
            }
        }
        return children;
    }

    @Override
    protected void updateImpl(PresentationData data) {
        KtClassOrObject value = getValue();
        if (value != null) {
            data.setPresentableText(value.getName());
        }
    }
}
