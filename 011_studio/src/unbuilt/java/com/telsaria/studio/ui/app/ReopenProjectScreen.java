/*
 * Shows a screen for a closed project: a 600-pixel column centred in a full-size layout holds an
 * HTML status label above two right-aligned buttons. The status text is rebuilt by updateStatus
 * whenever setProject or setClosedReason is called, so the two setters can be called in either
 * order. The reopen button passes the current project to ProjectSelectionScreen.openProjectSafely,
 * and the other button asks App to show the welcome view.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.project.ProjectSelectionScreen;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ReopenProjectScreen extends VerticalLayout implements Refreshable {
    private final Messages messages;
    private Project project;
    private final Label statusLabel;
    /**
     * Optional reason text; it appears in the status only when a project is also set and the text
     * is not blank.
     */
    private String closedReason;

    public ReopenProjectScreen(Messages messages, ProjectSelectionScreen projectSelection, App app) {
        this.messages = messages;

        setSizeFull();

        VerticalLayout layout = new VerticalLayout();
        layout.setWidth(600f, Unit.PIXELS);
        layout.setHeightUndefined();
        layout.setSpacing(true);
        addComponent(layout);
        setComponentAlignment(layout, Alignment.MIDDLE_CENTER);

        statusLabel = new Label();
        statusLabel.setSizeFull();
        // The label renders HTML, which is why updateStatus escapes the project name and the
        // reason before formatting them in.
        statusLabel.setContentMode(ContentMode.HTML);
        layout.addComponent(statusLabel);
        layout.setExpandRatio(statusLabel, 1f);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        buttonLayout.setWidthUndefined();
        layout.addComponent(buttonLayout);
        layout.setComponentAlignment(buttonLayout, Alignment.BOTTOM_RIGHT);

        Button reopenButton = new StudioButton(messages.getMessage("ReopenProjectScreen.reopenProject"));
        // The intersection cast makes the lambda Serializable so the listener can be stored with
        // the Vaadin session; the project field is read at click time, so the click uses the
        // latest value given to setProject.
        reopenButton.addClickListener((Serializable & Button.ClickListener) event -> {
            projectSelection.openProjectSafely(project);
        });
        buttonLayout.addComponent(reopenButton);
        buttonLayout.setComponentAlignment(reopenButton, Alignment.MIDDLE_RIGHT);

        Button openTableButton = new StudioButton(messages.getMessage("ReopenProjectScreen.openProjectsTable"));
        openTableButton.addClickListener((Serializable & Button.ClickListener) event -> app.showWelcomeView());
        buttonLayout.addComponent(openTableButton);
        buttonLayout.setComponentAlignment(openTableButton, Alignment.MIDDLE_RIGHT);
    }

    @Override
    public void refresh() {

    }

    public void setClosedReason(String closedReason) {
        this.closedReason = closedReason;
        updateStatus();
    }

    public void setProject(Project project) {
        this.project = project;
        updateStatus();
    }

    private void updateStatus() {
        // If either piece is missing, including a reason made only of whitespace, the label falls
        // back to the message without a name and reason.
        if (project != null && !StringUtils.isBlank(closedReason)) {
            statusLabel.setValue(messages.formatMessage("ReopenProjectScreen.projectIsClosedWithReason",
                    new Object[]{StringEscapeUtils.escapeHtml(project.getName()), StringEscapeUtils.escapeHtml(closedReason)}));
        } else {
            statusLabel.setValue(messages.getMessage("ReopenProjectScreen.projectIsClosed"));
        }
    }
}
