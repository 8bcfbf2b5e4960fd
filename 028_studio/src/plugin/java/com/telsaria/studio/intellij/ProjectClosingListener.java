/*
 * Listens for the application closing and then calls VaadinFileEditor.commitAll for the project
 * this listener was created with.
 */
package com.telsaria.studio.intellij;

import com.telsaria.studio.backend.VaadinFileEditor;
import com.intellij.ide.AppLifecycleListener;
import com.intellij.openapi.project.Project;

class ProjectClosingListener implements AppLifecycleListener {

    final Project project;
    final GlobalProjectComponent component;

    ProjectClosingListener(GlobalProjectComponent component, Project project) {
        this.component = component;
        this.project = project;
    }

    @Override
    public void appClosing() {
        VaadinFileEditor.commitAll(project);
    }
}
