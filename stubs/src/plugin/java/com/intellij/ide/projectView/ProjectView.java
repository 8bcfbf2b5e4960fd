// Stand-in for IntelliJ's com.intellij.ide.projectView.ProjectView (not in kotlin-compiler): the project view of a project, one per project, which holds the panes the code adds and the one shown.
package com.intellij.ide.projectView;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.projectView.impl.ProjectViewImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.Set;

public abstract class ProjectView {
    private static final Key<ProjectView> KEY = Key.create("host.projectView");

    public static ProjectView getInstance(Project project) {
        synchronized (KEY) {
            ProjectView view = project.getUserData(KEY);
            if (view == null) {
                view = new ProjectViewImpl(project);
                project.putUserData(KEY, view);
            }
            return view;
        }
    }

    public abstract AbstractProjectViewPane getCurrentProjectViewPane();

    public abstract String getCurrentViewId();

    public abstract Set<String> getPaneIds();

    public abstract void addProjectPane(AbstractProjectViewPane pane);

    public abstract void removeProjectPane(AbstractProjectViewPane pane);

    public abstract void changeView(String viewId);

    public abstract void refresh();
}
