/*
 * Shows a DbmsConnectionException's message in an app message box, with newlines turned into <br/>
 * tags.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.ErrorInfo;
import com.telsaria.studio.common.exception.DbmsConnectionException;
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
    protected void doHandle(ErrorInfo errorInfo, App app, @Nullable Project project) {
        if (errorInfo.hasException()) {
            // This is the message of the first DbmsConnectionException in the cause chain.
            // A null message is passed on unchanged.
            Throwable throwable = errorInfo.getThrowable();
            // If the loop finds no DbmsConnectionException, throwable stays the top-level error
            // and its message is shown.
            for (Throwable t = throwable; t != null; t = t.getCause()) {
                if (t instanceof DbmsConnectionException) {
                    throwable = t;
                    break;
                }
            }
            String message = throwable.getMessage();
            if (message != null) {
                // For example, "host down\nretry" becomes "host down<br/>retry".
                message = message.replace("\n", "<br/>");
            }
            app.showMessage(messages.getMessage("DbmsConnectionExceptionHandler.caption"), message);
        }
    }
}
