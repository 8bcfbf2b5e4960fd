/*
 * Reports a DbmsConnectionException found anywhere in the cause chain as a notification whose text
 * is that exception's own message.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.exceptions.DbmsConnectionException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

public class DbmsConnectionExceptionHandler extends AbstractExceptionHandler {

    private Messages msg;

    public DbmsConnectionExceptionHandler(Messages msg) {
        super(DbmsConnectionException.class);
        this.msg = msg;
    }

    @Override
    protected void doHandle(ExceptionEvent event, App app, @Nullable Project project) {
        // Non-notification events are still claimed by the base class, so nothing is shown and
        // later handlers in the chain do not run.
        if (event.isNotification()) {
            Throwable throwable = event.getThrowable();
            // Walks the causes to the first DbmsConnectionException, so the message comes from it
            // rather than from a wrapping exception.
            for (Throwable t = throwable; t != null; t = t.getCause()) {
                if (t instanceof DbmsConnectionException) {
                    throwable = t;
                    break;
                }
            }
            String message = throwable.getMessage();
            // A null message is passed through unchanged; otherwise each newline becomes a <br/>
            // line break.
            if (message != null) {
                message = message.replace("\n", "<br/>");
            }
            app.showWrapNotification(msg.get("DbmsConnectionExceptionHandler.caption"), message);
        }
    }
}
