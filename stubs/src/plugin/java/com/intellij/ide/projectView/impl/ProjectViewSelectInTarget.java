// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.ProjectViewSelectInTarget (not in kotlin-compiler): the "select in" target of a project view pane, named by the code's overrides.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.SelectInTarget;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFileSystemItem;

public abstract class ProjectViewSelectInTarget implements SelectInTarget {
    protected final Project myProject;

    protected ProjectViewSelectInTarget(Project project) {
        this.myProject = project;
    }

    public abstract String getMinorViewId();

    public abstract float getWeight();

    protected boolean canSelect(PsiFileSystemItem file) {
        return true;
    }
}
