/*
 * Shows a screen for a closed project, with a status message and two buttons: one reopens that
 * project and the other goes to the projects table. setProject and setCloseReason each recompute
 * the message, so they may be called in either order. Reopening runs on a background executor, and
 * the app hands the closing of the opening window back to the UI.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.projectprops.ProjectSelectionScreen;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReopenProjectScreen extends VerticalLayout implements RefreshableComponent {
    private Logger logger = LoggerFactory.getLogger(getClass());
    private final Messages messages;
    private Project project;
    private final Label statusLabel;
    /**
     * Optional explanation; a blank value counts as absent.
     */
    private String closeReason;

    public ReopenProjectScreen(Messages messages, ProjectSelectionScreen projectSelectionScreen, App app) {
        this.messages = messages;
        setSizeFull();

        VerticalLayout wrapper = new VerticalLayout();
        wrapper.setWidth(600.0F, Unit.PIXELS);
        wrapper.setHeightUndefined();
        wrapper.setSpacing(true);
        addComponent(wrapper);
        setComponentAlignment(wrapper, Alignment.MIDDLE_CENTER);

        this.statusLabel = new Label();
        this.statusLabel.setSizeFull();
        // HTML mode renders markup in the message, which is why updateStatus escapes the inserted
        // project name and reason.
        this.statusLabel.setContentMode(ContentMode.HTML);
        wrapper.addComponent(this.statusLabel);
        wrapper.setExpandRatio(this.statusLabel, 1.0F);

        HorizontalLayout buttonsBox = new HorizontalLayout();
        buttonsBox.setSpacing(true);
        buttonsBox.setWidthUndefined();
        wrapper.addComponent(buttonsBox);
        wrapper.setComponentAlignment(buttonsBox, Alignment.BOTTOM_RIGHT);
        Button reopenProject = new StudioButton(messages.getMessage("ReopenProjectScreen.reopenProject"));
        // The intersection cast makes the lambda serializable, so the listener can be serialized
        // along with the component.
        reopenProject.addClickListener((Button.ClickListener & Serializable) event -> {
            projectSelectionScreen.getOpeningWindow();
            // Open the project in the background, then close the opening window on the UI thread
            ExecutorService executor = ExecutorFactory.create("ReopenProjectScreenExecutor");
            executor.submit(() -> {
                try {
                    // Reads the project field at run time, so it opens whatever setProject stored
                    // last.
                    projectSelectionScreen.tryOpenProject(this.project);
                } catch (Exception e) {
                    this.logger.error("Error when opening project", e);
                } finally {
                    // Runs even when opening throws, so a failure still closes the opening window.
                    // accessSynchronously locks the UI session before running the close.
                    app.accessSynchronously(projectSelectionScreen::closeOpeningWindow);
                    executor.shutdown();
                }
            });
        });
        buttonsBox.addComponent(reopenProject);
        buttonsBox.setComponentAlignment(reopenProject, Alignment.MIDDLE_RIGHT);
        Button openProjectsTable = new StudioButton(messages.getMessage("ReopenProjectScreen.openProjectsTable"));
        openProjectsTable.addClickListener((Button.ClickListener & Serializable) event -> {
            app.showProjectsTable();
        });
        buttonsBox.addComponent(openProjectsTable);
        buttonsBox.setComponentAlignment(openProjectsTable, Alignment.MIDDLE_RIGHT);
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
        // Example: a project with a null or whitespace-only reason gives the plain closed message,
        // while a project with a reason gives the message with both name and reason.
        if (this.project == null || StringUtils.isBlank(this.closeReason)) {
            this.statusLabel.setValue(this.messages.getMessage("ReopenProjectScreen.projectIsClosed"));
        } else {
            this.statusLabel.setValue(this.messages.getMessage("ReopenProjectScreen.projectIsClosedWithReason", new Object[]{StringEscapeUtils.escapeHtml(this.project.getName()), StringEscapeUtils.escapeHtml(this.closeReason)}));
        }
    }

    /**
     * Nothing to refresh here, because the content changes only through the two setters.
     */
    @Override
    public void refresh() {
    }
}
