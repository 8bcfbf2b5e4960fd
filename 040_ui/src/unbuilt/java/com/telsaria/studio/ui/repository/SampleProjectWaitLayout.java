/*
 * Full-size layout that shows one message label centred horizontally and vertically; getMessage
 * and setMessage read and replace its text.
 */
package com.telsaria.studio.ui.repository;

import com.telsaria.studio.ui.common.ComponentIds;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

class SampleProjectWaitLayout extends VerticalLayout {

    final SampleProjectWindow owner;
    private final Label messageLabel = new Label();

    {
        // This initializer runs before the constructor body, so the label has its id, style and
        // HTML mode before it is added to the layout.
        ComponentIds.assignId(messageLabel, "SAMPLE_PROJECT_WINDOW_PLEASE_WAIT");
        messageLabel.addStyleName("msg-label");
        // In HTML mode, text given to setMessage is rendered as markup rather than shown
        // literally.
        messageLabel.setContentMode(ContentMode.HTML);
        messageLabel.setWidthUndefined();
    }

    SampleProjectWaitLayout(SampleProjectWindow owner) {
        this.owner = owner;

        setSizeFull();

        addComponent(messageLabel);
        setComponentAlignment(messageLabel, Alignment.MIDDLE_CENTER);
    }

    public String getMessage() {
        return messageLabel.getValue();
    }

    public void setMessage(String msg) {
        messageLabel.setValue(msg);
    }
}
