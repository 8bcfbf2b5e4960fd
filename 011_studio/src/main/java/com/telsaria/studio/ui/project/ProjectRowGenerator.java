/*
 * Builds the cell for each project in the project table: a clickable name-and-path label on the
 * left and history and delete buttons on the right. Each listener is bound to the row's project
 * and routes back to the screen held here, so clicks act on that project alone.
 */
package com.telsaria.studio.ui.project;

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

class ProjectRowGenerator implements Table.ColumnGenerator {
    final ProjectSelectionScreen screen;

    ProjectRowGenerator(ProjectSelectionScreen window) {
        this.screen = window;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        if (!(itemId instanceof Project)) {
            // Items that are not Project objects get this plain string instead of a layout.
            return "Unknown project";
        }

        Project project = (Project) itemId;

        HorizontalLayout rowLayout = new HorizontalLayout();
        rowLayout.setSizeFull();

        // The row listener handles clicks on the whole row; the name area below adds an open
        // listener of its own.
        rowLayout.addLayoutClickListener(new ProjectRowSelectListener(this, project));

        HorizontalLayout nameLayout = new HorizontalLayout();
        nameLayout.addLayoutClickListener(new ProjectRowOpenListener(this, project));
        nameLayout.setStyleName("project-name-clickable-layout");
        nameLayout.setSizeUndefined();
        rowLayout.addComponent(nameLayout);
        rowLayout.setComponentAlignment(nameLayout, Alignment.MIDDLE_LEFT);

        String pathInfo = project.getPath();
        // abbreviate keeps 107 characters and adds "...", so a 150-character path shows as 110
        // characters.
        String projectInfo = pathInfo.length() > 110 ? StringUtils.abbreviate(pathInfo, 110) : pathInfo;

        // The label renders HTML, so the name and path are escaped to keep characters such as <
        // from being read as markup.
        String html = "<span class='project-name'>" + StringEscapeUtils.escapeHtml(project.getName())
                + "</span><br><span class='project-path'>" + StringEscapeUtils.escapeHtml(projectInfo) + "</span>";
        Label label = new Label(html, ContentMode.HTML);
        label.setStyleName("project-descr-lab");
        label.setSizeUndefined();
        nameLayout.addComponent(label);

        Button historyBtn = new StudioButton(FontAwesome.HISTORY);
        historyBtn.setDescription("Show local history");
        historyBtn.setStyleName("borderless");
        historyBtn.addStyleName("hiding-project-btn");
        historyBtn.addClickListener(new ShowHistoryListener(this, project));

        // The history button appears only for projects that SettingsHelper reports as remembering
        // local changes.
        historyBtn.setVisible(SettingsHelper.isRememberLocalChanges(project));

        Button deleteBtn = new StudioButton(FontAwesome.TRASH_O);
        deleteBtn.setDescription("Delete project");
        deleteBtn.setStyleName("borderless");
        deleteBtn.addStyleName("hiding-project-btn");
        // Delete goes through DeleteProjectListener, which defers to the screen's session check.
        deleteBtn.addClickListener(new DeleteProjectListener(this, project));

        HorizontalLayout buttonsLayout = new HorizontalLayout(historyBtn, deleteBtn);
        buttonsLayout.setStyleName("hiding-project-layout");
        buttonsLayout.setSizeUndefined();

        rowLayout.addComponent(buttonsLayout);
        rowLayout.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_RIGHT);

        return rowLayout;
    }
}
