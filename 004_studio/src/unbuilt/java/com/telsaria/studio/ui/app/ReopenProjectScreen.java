/*
 * Full-size screen shown for a closed project: a centred 600-pixel block holds an HTML message and
 * two buttons. One button reopens the project through ProjectSelectionScreen and the other returns
 * to the welcome view. Callers may set the project and the close reason in any order, because each
 * setter rebuilds the message from whatever both fields hold at that moment.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.project.ProjectSelectionScreen;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ReopenProjectScreen extends VerticalLayout implements ActivatableComponent {
    private final Messages messages;
    /**
     * Read when the reopen button is clicked, not when the listener is made, so it follows later
     * setProject calls.
     */
    private Project project;

    private final Label messageLabel;
    private String closedReason;

    public ReopenProjectScreen(
            Messages messages,
            ProjectSelectionScreen projectSelectionScreen,
            App app
    ) {
        this.messages = messages;

        setSizeFull();

        VerticalLayout messageLayout = new VerticalLayout();
        messageLayout.setWidth(600, Sizeable.Unit.PIXELS);
        messageLayout.setHeightUndefined();
        messageLayout.setSpacing(true);
        addComponent(messageLayout);
        setComponentAlignment(messageLayout, Alignment.MIDDLE_CENTER);

        messageLabel = new Label();
        messageLabel.setSizeFull();
        messageLabel.setContentMode(ContentMode.HTML);
        messageLayout.addComponent(messageLabel);
        messageLayout.setExpandRatio(messageLabel, 1);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.setWidthUndefined();
        messageLayout.addComponent(buttonsLayout);
        messageLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        Button openAnyway = new StudioButton(messages.getMessage("ReopenProjectScreen.reopenProject"));
        // The intersection cast makes the lambda serializable, so the listener can be stored with
        // the rest of the Vaadin component tree when the session is serialized.
        openAnyway.addClickListener((Button.ClickListener & Serializable) event -> {
            projectSelectionScreen.openProject(project);
        });
        buttonsLayout.addComponent(openAnyway);
        buttonsLayout.setComponentAlignment(openAnyway, Alignment.MIDDLE_RIGHT);

        Button cancel = new StudioButton(messages.getMessage("ReopenProjectScreen.openProjectsTable"));
        cancel.addClickListener((Button.ClickListener & Serializable) event -> app.showWelcome());
        buttonsLayout.addComponent(cancel);
        buttonsLayout.setComponentAlignment(cancel, Alignment.MIDDLE_RIGHT);
    }

    public void setClosedReason(String closedReason) {
        this.closedReason = closedReason;
        updateMessage();
    }

    public void setProject(Project project) {
        this.project = project;
        updateMessage();
    }

    private void updateMessage() {
        String message;
        // Falls back to the plain closed message when no project is set or the reason is null,
        // empty or only whitespace, since the detailed message needs both.
        if (project == null || StringUtils.isBlank(closedReason)) {
            message = messages.getMessage("ReopenProjectScreen.projectIsClosed");
        } else {
            // Name and reason are HTML-escaped because the label renders HTML; a reason such as a
            // < b then shows as text instead of being parsed as markup.
            message = messages.getMessage("ReopenProjectScreen.projectIsClosedWithReason",
                    StringEscapeUtils.escapeHtml(project.getName()), StringEscapeUtils.escapeHtml(closedReason));
        }
        messageLabel.setValue(message);
    }

    /**
     * Nothing needs refreshing on activation; the setters keep the message current.
     */
    @Override
    public void activate() {
        // do nothing
    }
}
