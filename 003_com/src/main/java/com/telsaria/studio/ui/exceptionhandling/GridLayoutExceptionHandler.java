/*
 * Claims Vaadin GridLayout out-of-bounds and overlap exceptions found anywhere in the cause chain.
 * It shows a fixed English error when the event asks for notification.
 */
package com.telsaria.studio.ui.exceptionhandling;

import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.GridLayout;

import javax.annotation.Nullable;

public class GridLayoutExceptionHandler extends AbstractExceptionHandler {

    public GridLayoutExceptionHandler() {
        super(GridLayout.OutOfBoundsException.class,
                GridLayout.OverlapsException.class);
    }

    @Override
    protected void doHandle(ExceptionEvent event, App app, @Nullable Project project) {
        if (event.isNotification()) {
            // The class named is that of the event's top throwable, which may be a wrapper around
            // the matched layout exception.
            app.showError("Screen layout error", "GridLayout is invalid: " +
                    event.getThrowable().getClass().getSimpleName());
        }
    }
}
