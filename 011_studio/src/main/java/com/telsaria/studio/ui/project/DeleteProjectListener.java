package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.model.Project;
import com.vaadin.ui.Button;

class DeleteProjectListener implements Button.ClickListener {
    final Project project;
    final ProjectRowGenerator generator;

    DeleteProjectListener(ProjectRowGenerator generator, Project project) {
        this.generator = generator;
        this.project = project;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Removal goes through checkSession, and the task only asks for confirmation;
        // nothing is deleted here.
        Runnable task = new DeleteProjectTask(this);
        generator.screen.checkSession(task, false);
    }
}
