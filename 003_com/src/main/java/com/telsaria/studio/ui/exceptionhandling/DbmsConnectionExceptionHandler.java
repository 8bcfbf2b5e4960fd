/*
 * Reports database connection failures. The base class claims any event whose cause chain holds a
 * DbmsConnectionException, and doHandle shows that exception's message in an error dialog when the
 * event asks for notification.
 */
package com.telsaria.studio.ui.exceptionhandling;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.exceptions.DbmsConnectionException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

public class DbmsConnectionExceptionHandler extends AbstractExceptionHandler {
    private Messages messages;

    public DbmsConnectionExceptionHandler(Messages messages) {
        super(DbmsConnectionException.class);
        this.messages = messages;
    }

    @Override
    protected void doHandle(ExceptionEvent event, App app, @Nullable Project project) {
        if (event.isNotification()) {
            Throwable throwable = event.getThrowable();
            // Walks to the first DbmsConnectionException in the chain so its own message is shown
            // rather than a wrapper's. If none is found, the outer throwable stays.
            for (Throwable t = throwable; t != null; t = t.getCause()) {
                if (t instanceof DbmsConnectionException) {
                    throwable = t;
                    break;
                }
            }
            String reason = throwable.getMessage();
            if (reason != null) {
                // Newlines become <br/> tags so multi-line messages keep their breaks. A null
                // message is passed on as is.
                reason = reason.replace("\n", "<br/>");
            }
            app.showError(messages.getMessage("DbmsConnectionExceptionHandler.caption"), reason);
        }
    }
}
