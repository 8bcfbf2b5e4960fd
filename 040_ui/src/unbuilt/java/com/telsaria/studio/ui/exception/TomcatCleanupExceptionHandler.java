/*
 * Shows errors with a TomcatCleanupException anywhere in their causal chain as an error dialog
 * with a localized caption. The description is filled with the error's text.
 */
package com.telsaria.studio.ui.exception;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.exception.TomcatCleanupException;
import com.telsaria.studio.common.support.ErrorInfo;
import com.telsaria.studio.common.model.ConnectionContext;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

public class TomcatCleanupExceptionHandler extends ClassBasedExceptionHandler {
    private Messages context;

    public TomcatCleanupExceptionHandler(Messages context) {
        super(TomcatCleanupException.class);
        this.context = context;
    }

    @Override
    protected void doHandle(ErrorInfo errorInfo, App app, @Nullable ConnectionContext connectionContext) {
        if (errorInfo.shouldShow()) {
            Throwable error = errorInfo.getThrowable();

            // A wrapped error is reported by its root cause; otherwise the top-level throwable is
            // used.
            if (errorInfo.isWrapped())
                error = Throwables.getRootCause(error);

            // The error's toString is passed as the only formatting argument of the description
            // message.
            app.showError(context.getMessage("TomcatCleanupExceptionHandler.caption"),
                    context.getMessage("TomcatCleanupExceptionHandler.description",
                            new Object[]{error.toString()}));
        }
    }
}
