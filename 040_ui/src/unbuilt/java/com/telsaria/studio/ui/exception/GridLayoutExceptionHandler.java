/*
 * Handles GridLayout out-of-bounds and overlap exceptions found anywhere in the causal chain by
 * showing a fixed layout error.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.common.support.ErrorInfo;
import com.telsaria.studio.common.model.ConnectionContext;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.GridLayout.OutOfBoundsException;
import com.vaadin.ui.GridLayout.OverlapsException;

import javax.annotation.Nullable;

public class GridLayoutExceptionHandler extends ClassBasedExceptionHandler {

    public GridLayoutExceptionHandler() {
        super(
                OutOfBoundsException.class,
                OverlapsException.class
        );
    }

    @Override
    protected void doHandle(ErrorInfo errorInfo, App app, @Nullable ConnectionContext connectionContext) {
        if (errorInfo.shouldShow()) {
            Throwable error = errorInfo.getThrowable();

            // The simple name comes from the top-level throwable, not the matched cause: an
            // OverlapsException wrapped in a RuntimeException shows "RuntimeException".
            app.showError("Screen layout error",
                    "GridLayout is invalid: " + error.getClass().getSimpleName());
        }
    }
}
