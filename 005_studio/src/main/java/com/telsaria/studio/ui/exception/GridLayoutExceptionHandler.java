/*
 * Shows a screen-layout error when the cause chain holds a GridLayout out-of-bounds or overlap
 * exception.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.GridLayout;

import javax.annotation.Nullable;

public class GridLayoutExceptionHandler extends AbstractExceptionHandler {

    public GridLayoutExceptionHandler() {
        super(GridLayout.OutOfBoundsException.class, GridLayout.OverlapsException.class);
    }

    @Override
    protected void doHandle(ExceptionEvent event, App app, @Nullable Project project) {
        if (event.isNotification()) {
            // The class name shown is the top-level throwable's, which may be a wrapper rather
            // than the matched GridLayout exception.
            app.showWrapNotification("Screen layout error",
                    "GridLayout is invalid: " + event.getThrowable().getClass().getSimpleName());
        }
    }
}
