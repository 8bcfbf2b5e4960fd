// Stand-in for IntelliJ's com.intellij.ide.impl.ProjectViewSelectInTarget (not in kotlin-compiler): the select-in target of a project view pane, which the panes' subclasses name by minor view id and weight.
package com.intellij.ide.impl;

import com.intellij.ide.SelectInTarget;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFileSystemItem;

public class ProjectViewSelectInTarget implements SelectInTarget {
    protected final Project myProject;

    protected ProjectViewSelectInTarget(Project project) {
        myProject = project;
    }

    protected boolean canSelect(PsiFileSystemItem file) {
        return true;
    }

    @Override
    public String getToolWindowId() {
        return "Project";
    }
}
