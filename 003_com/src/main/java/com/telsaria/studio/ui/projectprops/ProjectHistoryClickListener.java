package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.model.Project;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class ProjectHistoryClickListener implements ClickListener {

    final Project project;
    final ProjectColumnGenerator generator;

    ProjectHistoryClickListener(ProjectColumnGenerator generator, Project project) {
        this.generator = generator;
        this.project = project;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        // The history window is not opened directly. It is handed to checkSession as the
        // action to run.
        generator.owner.checkSession(() -> {
            generator.owner.showLocalHistoryWindow(project);
        }, false);
    }

}
