/*
 * Shows a fixed caption and message from the message bundle when the thrown exception is a
 * CyclicViewReferenceException, and otherwise passes the event on.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.exceptions.CyclicViewReferenceException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

public class CyclicViewReferenceExceptionHandler implements ExceptionHandler {

    private Messages msg;

    public CyclicViewReferenceExceptionHandler(Messages msg) {
        this.msg = msg;
    }

    @Override
    public boolean handle(ExceptionEvent event, App app, @Nullable Project project) {
        Throwable t = event.getThrowable();
        // Only the top-level throwable is checked, not its causes, unlike the handlers built on
        // AbstractExceptionHandler. instanceof also accepts subclasses.
        if (t instanceof CyclicViewReferenceException) {
            app.showWrapNotification(
                msg.get("CyclicViewReferenceExceptionHandler.caption"),
                msg.get("CyclicViewReferenceExceptionHandler.message"));
            return true;
        }
        return false;
    }
}
