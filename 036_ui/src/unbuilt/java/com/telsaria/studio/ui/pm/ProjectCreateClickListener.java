/*
 * Click handler, gated through FeatureClickListener by a minimum platform version, that opens a
 * module creation dialog for the owning panel's project. It hands the dialog a callback that adds
 * a card for the returned module to the grid given at construction.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.FeatureClickListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

class ProjectCreateClickListener extends FeatureClickListener {
    final GridLayout layout;
    final ProjectListPanel owner;

    ProjectCreateClickListener(ProjectListPanel projectListPanel, App app, String minPlatformVersion,
                               GridLayout layout) {
        super(app, minPlatformVersion);
        this.owner = projectListPanel;
        this.layout = layout;
    }

    @Override
    public void onFeatureClick(Button.ClickEvent event) {
        // Project, notifier, app and messages are read from the owner at click time, so the dialog
        // sees the owner's current state.
        Project project = owner.project;
        ModuleCreationDialog createDialog = new ModuleCreationDialog(null, project, owner.notifier,
                owner.app, owner.messages, owner.getExistingNames(), module -> {
            GridLayout newProjectLay = layout;
            // The owner's current entity count is passed as the card's index; the meaning of the
            // final false is defined by createAndShowProjectCard.
            owner.createAndShowProjectCard(newProjectLay, owner.entities.size(), module, false);
        });
        owner.app.showWindow(createDialog);
    }
}
