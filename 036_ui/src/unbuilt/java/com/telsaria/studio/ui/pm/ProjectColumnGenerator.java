/*
 * Builds the one generated cell for each project row in the project table: a full-width row with a
 * clickable name-and-path block on the left and a right-aligned group of history and delete
 * buttons. Each clickable part gets its own listener object that holds this generator and the
 * row's project, so the listeners reach the owning list view through the listView field. Item ids
 * that are not projects get a plain text cell instead of a layout.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.settings.HistoryAvailability;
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

    /**
     * Shared with the listeners created below, which call back into the list view through it, for
     * example to open or select a project.
     */
    final ProjectListView listView;

    ProjectColumnGenerator(ProjectListView listView) {
        this.listView = listView;
    }

    @Override
    public Object generateCell(Table source, final Object itemId, Object columnId) {
        // The table's item ids are the Project objects themselves; any other id gets a fixed text
        // instead of a layout, so the cast below cannot fail.
        if (!(itemId instanceof Project)) {
            return "Unknown project";
        }
        Project project = (Project) itemId;

        HorizontalLayout rootLayout = new HorizontalLayout();
        rootLayout.setSizeFull();
        // The whole row and the name block get different listeners, so a click on the name can act
        // differently from a click elsewhere in the row.
        rootLayout.addLayoutClickListener(new ProjectLayoutClickListener(this, project));

        HorizontalLayout projectNameLay = new HorizontalLayout();
        projectNameLay.addLayoutClickListener(new ProjectNameClickListener(this, project));
        projectNameLay.setStyleName("project-name-clickable-layout");
        projectNameLay.setSizeUndefined();
        rootLayout.addComponent(projectNameLay);
        rootLayout.setComponentAlignment(projectNameLay, Alignment.MIDDLE_LEFT);

        String path = project.getPath();
        // StringUtils.abbreviate keeps the result at 110 characters, with the trailing "..."
        // counted, so a 150-character path becomes its first 107 characters plus "...".
        if (path.length() > 110) {
            path = StringUtils.abbreviate(path, 110);
        }
        // The label below renders HTML, so both name and path are escaped before being inserted.
        // The path is escaped after abbreviation, so the 110-character limit applies to the raw
        // text, not to the escaped markup.
        String html = "<span class='project-name'>" + StringEscapeUtils.escapeHtml(project.getName()) + "</span><br>" +
                "<span class='project-path'>" + StringEscapeUtils.escapeHtml(path) + "</span>";
        Label nameLab = new Label(html, ContentMode.HTML);
        nameLab.setStyleName("project-descr-lab");
        nameLab.setSizeUndefined();
        projectNameLay.addComponent(nameLab);

        Button historyBtn = new StudioButton(FontAwesome.HISTORY);
        historyBtn.setDescription("Show local history");
        historyBtn.setStyleName("borderless");
        historyBtn.addStyleName("hiding-project-btn");
        historyBtn.addClickListener(new ProjectHistoryClickListener(this, project));

        // Every row gets a history button, but it is shown only when HistoryAvailability reports
        // history for this project.
        historyBtn.setVisible(HistoryAvailability.isAvailable(project));

        Button deleteBtn = new StudioButton(FontAwesome.TRASH_O);
        deleteBtn.setDescription("Delete project");
        deleteBtn.setStyleName("borderless");
        deleteBtn.addStyleName("hiding-project-btn");
        deleteBtn.addClickListener(new ProjectDeleteClickListener(this, project));

        // The buttons share one undefined-size layout aligned right. Because the root layout is
        // full size, the name block stays at the left edge and the buttons at the right edge.
        HorizontalLayout hidingProjectButtonsLay = new HorizontalLayout(historyBtn, deleteBtn);
        hidingProjectButtonsLay.setStyleName("hiding-project-layout");
        hidingProjectButtonsLay.setSizeUndefined();
        rootLayout.addComponent(hidingProjectButtonsLay);
        rootLayout.setComponentAlignment(hidingProjectButtonsLay, Alignment.MIDDLE_RIGHT);

        return rootLayout;
    }
}
