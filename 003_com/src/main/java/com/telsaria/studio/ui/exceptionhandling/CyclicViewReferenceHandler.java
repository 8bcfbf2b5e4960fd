/*
 * Shows a localized error dialog when the event's top-level throwable is a
 * CyclicViewReferenceException, and claims the event by returning true.
 */
package com.telsaria.studio.ui.exceptionhandling;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.exceptions.CyclicViewReferenceException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

public class CyclicViewReferenceHandler implements ExceptionHandler {
    private Messages messages;

    public CyclicViewReferenceHandler(Messages messages) {
        this.messages = messages;
    }

    @Override
    public boolean handle(ExceptionEvent event, App app, @Nullable Project project) {
        // Only the outer throwable is tested, with instanceof, so a cause wrapped inside another
        // exception is not seen here. The dialog appears whatever the event's notification flag
        // says.
        if (event.getThrowable() instanceof CyclicViewReferenceException) {
            app.showError(
                    messages.getMessage("CyclicViewReferenceExceptionHandler.caption"),
                    messages.getMessage("CyclicViewReferenceExceptionHandler.message"));
            return true;
        }
        return false;
    }
}
