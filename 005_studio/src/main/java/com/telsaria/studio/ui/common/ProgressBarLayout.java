/*
 * A vertical layout with a wait message centered above an indeterminate progress bar; the message
 * can be replaced later through setMessage.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.VerticalLayout;

public class ProgressBarLayout extends VerticalLayout {

    private Label label;
    private ProgressBar progressBar;

    public ProgressBarLayout() {
        this("Please wait");
    }

    public ProgressBarLayout(String labelText) {
        setSpacing(true);

        this.label = new Label(labelText);
        // An undefined width makes the label as wide as its text, so MIDDLE_CENTER alignment
        // actually centers it.
        this.label.setWidthUndefined();
        this.label.addStyleName("wait-msg");

        this.progressBar = new ProgressBar();
        // Indeterminate mode shows continuous activity, so no progress value ever has to be set.
        this.progressBar.setIndeterminate(true);
        addStyleName("option-dialog-progress");

        addComponent(this.label);
        addComponent(this.progressBar);
        setComponentAlignment(this.label, Alignment.MIDDLE_CENTER);
        setComponentAlignment(this.progressBar, Alignment.MIDDLE_CENTER);
    }

    public void setMessage(String message) {
        this.label.setValue(message);
    }
}
