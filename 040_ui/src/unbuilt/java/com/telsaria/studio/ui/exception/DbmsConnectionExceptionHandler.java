/*
 * Shows a DbmsConnectionException found anywhere in an error's causal chain as an error dialog
 * with a localized caption.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.exception.DbmsConnectionException;
import com.telsaria.studio.common.support.ErrorInfo;
import com.telsaria.studio.common.model.ConnectionContext;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

public class DbmsConnectionExceptionHandler extends ClassBasedExceptionHandler {
    private Messages context;

    public DbmsConnectionExceptionHandler(Messages context) {
        super(DbmsConnectionException.class);
        this.context = context;
    }

    @Override
    protected void doHandle(ErrorInfo errorInfo, App app, @Nullable ConnectionContext connectionContext) {
        // When shouldShow is false nothing is displayed, but the base class still returns true, so
        // the chain stops and no other handler sees the error.
        if (errorInfo.shouldShow()) {
            // The message comes from the first DbmsConnectionException in the chain.
            // Newlines become <br/>, and a null message is passed on unchanged.
            Throwable throwable = errorInfo.getThrowable();
            // This check uses instanceof, which also matches subclasses; if no throwable in the
            // chain passes it, the top-level throwable's message is used.
            for (Throwable t = throwable; t != null; t = t.getCause()) {
                if (t instanceof DbmsConnectionException) {
                    throwable = t;
                    break;
                }
            }
            String message = throwable.getMessage();
            if (message != null)
                message = message.replace("\n", "<br/>");
            app.showError(context.getMessage("DbmsConnectionExceptionHandler.caption"), message);
        }
    }
}
