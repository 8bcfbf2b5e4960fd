/*
 * Full-size layout that shows a single centered HTML message label, whose text callers set and
 * read.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

class PleaseWaitLayout extends VerticalLayout {
    private final Label messageLabel = new Label();
    final ProjectSelectionScreen screen;

    PleaseWaitLayout(ProjectSelectionScreen screen) {
        this.screen = screen;
        DebugIdHelper.setDebugId(messageLabel, "SAMPLE_PROJECT_WINDOW_PLEASE_WAIT");
        messageLabel.addStyleName("msg-label");
        // HTML mode means callers must escape any text that is not meant as markup.
        messageLabel.setContentMode(ContentMode.HTML);
        // An undefined width lets the label shrink to its text, so the middle-center alignment can
        // center it.
        messageLabel.setWidthUndefined();
        this.setSizeFull();
        addComponent(messageLabel);
        setComponentAlignment(messageLabel, Alignment.MIDDLE_CENTER);
    }

    public String getMessage() {
        return messageLabel.getValue();
    }

    public void setMessage(String message) {
        messageLabel.setValue(message);
    }
}
