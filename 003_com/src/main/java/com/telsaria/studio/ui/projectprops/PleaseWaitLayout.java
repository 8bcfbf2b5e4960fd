/*
 * Shows a full-size panel with one centred message label that a caller can set and read back.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.ui.common.TestIds;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

class PleaseWaitLayout extends VerticalLayout {

    private final Label messageLabel = new Label();
    final ProjectSelectionScreen owner;

    PleaseWaitLayout(ProjectSelectionScreen owner) {
        super();
        this.owner = owner;

        // The fixed component id lets UI tests find this label.
        TestIds.setComponentId(messageLabel, "SAMPLE_PROJECT_WINDOW_PLEASE_WAIT");
        messageLabel.addStyleName("msg-label");
        // Message text is rendered as HTML, so callers of setMessage must escape any untrusted
        // parts.
        messageLabel.setContentMode(ContentMode.HTML);
        // An undefined width shrinks the label to its text, which lets the middle-centre alignment
        // actually centre it.
        messageLabel.setWidthUndefined();

        setSizeFull();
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
