// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.ClassesTreeStructureProvider (Java plug-in, not in
// kotlin-compiler): in the project view, a Java file of a module is shown as its classes (a class node each).
package com.intellij.ide.projectView.impl;

import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ClassTreeNode;
import com.intellij.ide.projectView.impl.nodes.PsiFileNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiJavaFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Replaces each file node that holds a Java file with at least one class and belongs to a project
 * module by one class node per class, in order; all other children pass through unchanged.
 */
public class ClassesTreeStructureProvider implements TreeStructureProvider {
    private final Project project;

    public ClassesTreeStructureProvider(Project project) {
        this.project = project;
    }

    @Override
    public Collection<AbstractTreeNode> modify(AbstractTreeNode parent, Collection<AbstractTreeNode> children,
                                               ViewSettings settings) {
        List<AbstractTreeNode> result = new ArrayList<>();
        for (AbstractTreeNode child : children) {
            Object value = child.getValue();
            if (child instanceof PsiFileNode && value instanceof PsiJavaFile
                    && ((PsiJavaFile) value).getClasses().length > 0
                    && ProjectRootManager.getInstance(project).getFileIndex()
                    .getModuleForFile(((PsiJavaFile) value).getVirtualFile()) != null) {
                for (PsiClass psiClass : ((PsiJavaFile) value).getClasses()) {
                    result.add(new ClassTreeNode(project, psiClass, settings));
                }
            } else {
                result.add(child);
            }
        }
        return result;
    }
}
