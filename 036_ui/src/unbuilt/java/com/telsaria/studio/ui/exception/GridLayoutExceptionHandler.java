/*
 * Matches Vaadin GridLayout's OutOfBoundsException or OverlapsException anywhere in the cause
 * chain and shows a layout error. The error names the top-level throwable's simple class name, so
 * a wrapper around OverlapsException shows the wrapper's name.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.common.event.ErrorInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.GridLayout.OutOfBoundsException;
import com.vaadin.ui.GridLayout.OverlapsException;

import javax.annotation.Nullable;

public class GridLayoutExceptionHandler extends AbstractExceptionHandler {
    public GridLayoutExceptionHandler() {
        super(OutOfBoundsException.class, OverlapsException.class);
    }

    @Override
    protected void doHandle(ErrorInfo errorInfo, App app, @Nullable Project project) {
        if (errorInfo.hasException()) {
            app.showMessage("Screen layout error", "GridLayout is invalid: "
                    + errorInfo.getThrowable().getClass().getSimpleName());
        }
    }
}
