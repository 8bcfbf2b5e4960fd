/*
 * Handles errors with an HsqlConnectionException in their causal chain by showing an error dialog.
 * The dialog text is the top-level throwable's message, then its direct cause, then a port hint
 * when that cause is a BindException.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.backend.db.hsql.HsqlPortResolver;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.exception.HsqlConnectionException;
import com.telsaria.studio.common.support.ErrorInfo;
import com.telsaria.studio.common.model.ConnectionContext;
import com.telsaria.studio.ui.app.App;

import java.net.BindException;

import javax.annotation.Nullable;

public class HsqlConnectionExceptionHandler extends ClassBasedExceptionHandler {
    private Messages context;
    private HsqlPortResolver portResolver;

    public HsqlConnectionExceptionHandler(Messages context, HsqlPortResolver portResolver) {
        super(HsqlConnectionException.class);
        this.context = context;
        this.portResolver = portResolver;
    }

    @Override
    protected void doHandle(ErrorInfo errorInfo, App app, @Nullable ConnectionContext connectionContext) {
        if (errorInfo.shouldShow()) {
            Throwable error = errorInfo.getThrowable();

            // A null message starts the text empty instead of with "null".
            StringBuilder sb = new StringBuilder(error.getMessage() != null ? error.getMessage() : "");
            // The cause is appended through its toString, after a <br/> break.
            if (error.getCause() != null)
                sb.append("<br/>").append(error.getCause());
            // This tests only the direct cause of the top-level throwable, not the cause of the
            // matched HsqlConnectionException deeper in the chain.
            if (error.getCause() instanceof BindException) {
                // The port argument is 9001 when there is no connection context, otherwise what
                // the port resolver derives from the main database properties. The hint follows
                // the cause text with no separator.
                sb.append(
                        context.getMessage(
                                "HsqlConnectionExceptionHandler.msgBindException",
                                new Object[]{
                                        connectionContext == null ? 9001
                                                : portResolver.getPort(connectionContext.getMainDbProperties())
                                }
                        )
                );
            }

            app.showError(context.getMessage("HsqlConnectionExceptionHandler.caption"),
                    sb.toString());
        }
    }
}
