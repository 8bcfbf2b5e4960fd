// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.ProjectViewPane (not in kotlin-compiler): the project view's Project pane, which the code's panes extend.
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.project.Project;

public abstract class ProjectViewPane extends AbstractProjectViewPane {
    public static final String ID = "ProjectPane";

    protected ProjectViewPane(Project project) {
        super(project);
    }
}
