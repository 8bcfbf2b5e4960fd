/*
 * Vertical layout that shows a centred message above an indeterminate progress bar while work of
 * unknown length runs. setMessage replaces the text, and the no-argument constructor starts with
 * "Please wait".
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.VerticalLayout;

public class WaitIndicatorLayout extends VerticalLayout {

    private Label label;
    private ProgressBar progressBar;

    public WaitIndicatorLayout() {
        this("Please wait");
    }

    public WaitIndicatorLayout(String defaultMessage) {
        setSpacing(true);

        label = new Label(defaultMessage);
        label.setWidthUndefined();

        progressBar = new ProgressBar();
        // In indeterminate mode the bar animates without a progress value, so callers never update
        // the bar.
        progressBar.setIndeterminate(true);

        addStyleName("option-dialog-progress");

        addComponent(label);
        addComponent(progressBar);

        setComponentAlignment(label, Alignment.MIDDLE_CENTER);
        setComponentAlignment(progressBar, Alignment.MIDDLE_CENTER);
    }

    public void setMessage(String message) {
        label.setValue(message);
    }
}
