/*
 * Builds the cell shown for each project row in the owner's project table. The cell has a
 * clickable name-and-path block on the left and history and delete buttons on the right. Each part
 * gets its own listener, bound to the row's Project, and each listener reaches the screen through
 * this generator's owner field.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;

import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

class ProjectColumnGenerator implements Table.ColumnGenerator {
    final ProjectSelectionScreen owner;

    ProjectColumnGenerator(ProjectSelectionScreen owner) {
        this.owner = owner;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        // Item ids that are not Projects get a plain text cell with no listeners.
        if (!(itemId instanceof Project)) {
            return "Unknown project";
        }
        final Project project = (Project)itemId;
        HorizontalLayout container = new HorizontalLayout();
        container.setSizeFull();
        // The whole cell handles single and double clicks on the row. The name block below carries
        // its own listener for clicks on the name.
        container.addLayoutClickListener(new ProjectRowClickListener(this, project));

        HorizontalLayout descriptionContainer = new HorizontalLayout();
        descriptionContainer.addLayoutClickListener(new ProjectNameClickListener(this, project));
        descriptionContainer.setStyleName("project-name-clickable-layout");
        descriptionContainer.setSizeUndefined();
        container.addComponent(descriptionContainer);
        container.setComponentAlignment(descriptionContainer, Alignment.MIDDLE_LEFT);

        String projectPath = project.getPath();
        // Long paths are cut to 110 characters, ellipsis included. A 150-character path becomes
        // its first 107 characters followed by "...".
        if (projectPath.length() > 110) {
            projectPath = StringUtils.abbreviate(projectPath, 110);
        }

        // The name and path are HTML-escaped before they go into the HTML label, so markup
        // characters in them show as text.
        Label compDescriptionLabel = new Label("<span class='project-name'>" + StringEscapeUtils.escapeHtml(project.getName()) + "</span><br><span class='project-path'>" + StringEscapeUtils.escapeHtml(projectPath) + "</span>", ContentMode.HTML);
        compDescriptionLabel.setStyleName("project-descr-lab");
        compDescriptionLabel.setSizeUndefined();
        descriptionContainer.addComponent(compDescriptionLabel);

        Button historyButton = new StudioButton(FontAwesome.HISTORY);
        historyButton.setDescription("Show local history");
        historyButton.setStyleName("borderless");
        historyButton.addStyleName("hiding-project-btn");
        historyButton.addClickListener(new ProjectHistoryClickListener(this, project));
        // The history button is shown only when local-change tracking is on for this project.
        historyButton.setVisible(SettingsHelper.isRememberLocalChanges(project));

        Button deleteButton = new StudioButton(FontAwesome.TRASH_O);
        deleteButton.setDescription("Delete project");
        deleteButton.setStyleName("borderless");
        deleteButton.addStyleName("hiding-project-btn");
        // Deletion goes through ProjectDeleteClickListener, which routes it through the owner's
        // session check.
        deleteButton.addClickListener(new ProjectDeleteClickListener(this, project));

        HorizontalLayout actionsContainer = new HorizontalLayout(historyButton, deleteButton);
        // This style name and the buttons' hiding-project-btn style let the stylesheet control
        // when the action buttons show.
        actionsContainer.setStyleName("hiding-project-layout");
        actionsContainer.setSizeUndefined();
        container.addComponent(actionsContainer);
        container.setComponentAlignment(actionsContainer, Alignment.MIDDLE_RIGHT);
        return container;
    }
}
