/*
 * Claims events whose cause chain holds a TomcatCleanupException. When a message is wanted, it
 * shows a localized dialog with the throwable's toString inserted.
 */
package com.telsaria.studio.ui.exceptionhandling;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.exceptions.TomcatCleanupException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

public class TomcatCleanupExceptionHandler extends AbstractExceptionHandler {
    private Messages messages;

    public TomcatCleanupExceptionHandler(Messages messages) {
        super(TomcatCleanupException.class);
        this.messages = messages;
    }

    @Override
    protected void doHandle(ExceptionEvent event, App app, @Nullable Project project) {
        if (event.isShowMessage()) {
            Throwable throwable = event.getThrowable();
            // For wrapped events the deepest cause is shown instead of the wrapper. For example, a
            // wrapper around an IOException yields that IOException's toString.
            if (event.isWrapped()) {
                throwable = Throwables.getRootCause(throwable);
            }
            app.showError(messages.getMessage("TomcatCleanupExceptionHandler.caption"),
                    messages.getMessage("TomcatCleanupExceptionHandler.description", new Object[]{throwable.toString()}));
        }
    }
}
