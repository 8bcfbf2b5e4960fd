/*
 * Click listener for a project row's delete button. It wraps itself in a ProjectDeleteTask and
 * hands that to the owner's checkSession with false, so the project and owner are reached later
 * through this listener's fields.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.model.Project;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class ProjectDeleteClickListener implements ClickListener {

    final Project project;
    final ProjectColumnGenerator generator;

    ProjectDeleteClickListener(ProjectColumnGenerator generator, Project project) {
        this.generator = generator;
        this.project = project;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        // Deletion goes through checkSession. ProjectDeleteTask only asks for confirmation
        // and removes nothing itself.
        generator.owner.checkSession(new ProjectDeleteTask(this), false);
    }

}
