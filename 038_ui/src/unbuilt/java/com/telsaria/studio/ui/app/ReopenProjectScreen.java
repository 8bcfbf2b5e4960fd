/*
 * Screen shown after a project has been closed. A label in HTML mode states the close reason, a
 * reopen button opens the same project on a background thread, and a second button returns to the
 * projects table. setProject and setCloseReason each re-render the label, so they can be called in
 * either order. Until a project and a non-blank reason are both set, the label shows a generic
 * closed message.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.importproject.ProjectSelectionScreen;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReopenProjectScreen extends VerticalLayout implements AppScreen {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private final Messages messages;
    private Project project;
    private final Label statusLabel;
    private String closeReason;

    public ReopenProjectScreen(Messages messages, ProjectSelectionScreen projectSelectionScreen, App app) {
        this.messages = messages;

        setSizeFull();

        VerticalLayout verticalLayout = new VerticalLayout();
        // The content column has a fixed width of 600 pixels and a height sized to its content. It
        // is centered in the full-size screen.
        verticalLayout.setWidth(600, Unit.PIXELS);
        verticalLayout.setHeightUndefined();
        verticalLayout.setSpacing(true);

        addComponent(verticalLayout);
        setComponentAlignment(verticalLayout, Alignment.MIDDLE_CENTER);

        statusLabel = new Label();
        statusLabel.setSizeFull();
        statusLabel.setContentMode(ContentMode.HTML);
        verticalLayout.addComponent(statusLabel);
        verticalLayout.setExpandRatio(statusLabel, 1);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.setWidthUndefined();

        verticalLayout.addComponent(buttonsLayout);
        verticalLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        Button reopenButton = new StudioButton(messages.getMessage("ReopenProjectScreen.reopenProject"));
        reopenButton.addClickListener((Button.ClickListener) event -> {
            // The progress indicator is shown on the UI thread before the background work is
            // submitted.
            projectSelectionScreen.showProgress();

            // Each click creates its own executor, and the finally block shuts it down after its
            // single task.
            ExecutorService service = ExecutorFactory.create("ReopenProjectScreenExecutor");
            service.submit(() -> {
                try {
                    // Reads the project field when the task runs, so the project set most recently
                    // is the one that opens.
                    projectSelectionScreen.openProject(project);
                } catch (Exception e) {
                    // Failures are only logged here; the finally block still hides the progress
                    // indicator.
                    logger.error("Error when opening project", e);
                } finally {
                    // The UI is changed from a worker thread, so hideProgress runs under the
                    // application's session lock.
                    app.accessSynchronously(projectSelectionScreen::hideProgress);

                    service.shutdown();
                }
            });
        });
        buttonsLayout.addComponent(reopenButton);
        buttonsLayout.setComponentAlignment(reopenButton, Alignment.MIDDLE_RIGHT);

        Button projectsTableButton = new StudioButton(messages.getMessage("ReopenProjectScreen.openProjectsTable"));
        projectsTableButton.addClickListener((Button.ClickListener) event ->
                app.showProjectsTable());

        buttonsLayout.addComponent(projectsTableButton);
        buttonsLayout.setComponentAlignment(projectsTableButton, Alignment.MIDDLE_RIGHT);
    }

    /**
     * All displayed state is pushed into the label by the setters, so there is nothing to reload.
     */
    @Override
    public void refresh() {
        // do nothing
    }

    public void setCloseReason(String closeReason) {
        this.closeReason = closeReason;

        updateStatus();
    }

    public void setProject(Project project) {
        this.project = project;

        updateStatus();
    }

    private void updateStatus() {
        // A null project or a blank reason (null, empty or whitespace) gives the generic message.
        if (project != null && !StringUtils.isBlank(closeReason)) {
            // The name and the reason are HTML-escaped because the label renders HTML; otherwise
            // markup in either would be rendered as markup.
            statusLabel.setValue(messages.getMessage("ReopenProjectScreen.projectIsClosedWithReason", new Object[]{StringEscapeUtils.escapeHtml(project.getName()), StringEscapeUtils.escapeHtml(closeReason)}));
        } else {
            statusLabel.setValue(messages.getMessage("ReopenProjectScreen.projectIsClosed"));
        }
    }
}
