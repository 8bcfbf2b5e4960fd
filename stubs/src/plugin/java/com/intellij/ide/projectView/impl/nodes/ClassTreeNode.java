// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.nodes.ClassTreeNode (IDE platform, not
// in kotlin-compiler): the project view's node of a class; the callers only read its class.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.psi.PsiClass;

public abstract class ClassTreeNode extends NodeDescriptor<PsiClass> {
    public abstract PsiClass getPsiClass();
}
