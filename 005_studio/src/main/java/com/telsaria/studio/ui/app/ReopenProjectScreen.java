/*
 * Shows a centred notice that a project is closed, with two buttons: one reopens the project and
 * one returns to the welcome view. setProject and setReasonMessage each store their value and
 * rebuild the notice, so they can be called in either order. Reopening runs on a separate
 * single-thread executor while the project selection screen's progress dialog is shown. The dialog
 * is closed through the app once the attempt ends, whether it succeeded or failed.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.vaadin.server.Sizeable;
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

public class ReopenProjectScreen extends VerticalLayout implements MainView {
    private Logger log = LoggerFactory.getLogger(getClass());

    private final Messages msg;

    private Project project;

    private final Label reopenMsgLabel;

    /**
     * Optional detail text; when null or blank, the notice uses the generic message without the
     * project name.
     */
    private String reasonMessage;

    public ReopenProjectScreen(Messages msg, ProjectSelectionScreen projectSelectionScreen, App app) {
        this.msg = msg;

        setSizeFull();

        // A 600-pixel column whose height fits its content, centred in the full-size screen, so
        // the message and buttons stay grouped in the middle.
        VerticalLayout content = new VerticalLayout();
        content.setWidth(600, Sizeable.Unit.PIXELS);
        content.setHeightUndefined();
        content.setSpacing(true);
        addComponent(content);
        setComponentAlignment(content, Alignment.MIDDLE_CENTER);

        reopenMsgLabel =  new Label();
        reopenMsgLabel.setSizeFull();
        // Messages are rendered as HTML; the project name and reason text are escaped before use.
        reopenMsgLabel.setContentMode(ContentMode.HTML);

        content.addComponent(reopenMsgLabel);
        content.setExpandRatio(reopenMsgLabel, 1);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.setWidthUndefined();
        content.addComponent(buttonsLayout);
        content.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        Button reopenBtn = new StudioButton(msg.get("ReopenProjectScreen.reopenProject"));
        // Each click creates its own executor, and that executor's only task shuts it down in the
        // finally block, so the worker thread ends after one open attempt.
        reopenBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            projectSelectionScreen.showProgressDialog();

            ExecutorService executor = StudioExecutors.newSingleThreadExecutor("ReopenProjectScreenExecutor");

            executor.submit(() -> {
                try {
                    // The project field is read when the task runs, not when the button is
                    // clicked, so whichever project setProject stored last is the one opened.
                    projectSelectionScreen.openProject(project);
                } catch (Exception e) {
                    // Failures are only logged here; the finally block still runs, so the progress
                    // dialog never stays open after an error.
                    log.error("Error when opening project", e);
                } finally {
                    // This code runs on the executor's thread, so closing the dialog goes through
                    // app.accessSynchronously instead of touching the UI directly.
                    app.accessSynchronously(projectSelectionScreen::closeProgressDialog);
                    executor.shutdown();
                }
            });
        });
        buttonsLayout.addComponent(reopenBtn);
        buttonsLayout.setComponentAlignment(reopenBtn, Alignment.MIDDLE_RIGHT);

        Button openProjectsTableBtn = new StudioButton(msg.get("ReopenProjectScreen.openProjectsTable"));
        openProjectsTableBtn.addClickListener((Button.ClickListener & Serializable) event ->
                app.openWelcomeView());
        buttonsLayout.addComponent(openProjectsTableBtn);
        buttonsLayout.setComponentAlignment(openProjectsTableBtn, Alignment.MIDDLE_RIGHT);
    }

    public void setReasonMessage(String reasonMessage) {
        this.reasonMessage = reasonMessage;
        updateMsg();
    }

    public void setProject(Project project) {
        this.project = project;
        updateMsg();
    }

    /**
     * The detailed message needs both values: with project "Shop" and reason "quota exceeded",
     * both are HTML-escaped and passed to the format key. A null project, or a null, empty or
     * whitespace-only reason, selects the plain closed message.
     */
    private void updateMsg() {
        if (project != null && !StringUtils.isBlank(reasonMessage)) {
            reopenMsgLabel.setValue(msg.format("ReopenProjectScreen.projectIsClosedWithReason",
                    StringEscapeUtils.escapeHtml(project.getName()), StringEscapeUtils.escapeHtml(reasonMessage)));
        } else {
            reopenMsgLabel.setValue(msg.get("ReopenProjectScreen.projectIsClosed"));
        }
    }

    @Override
    public void open() {

    }
}
