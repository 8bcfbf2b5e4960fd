/*
 * Reports a TomcatCleanupException found in the cause chain, inserting the exception's text into a
 * bundle description.
 */
package com.telsaria.studio.ui.exception;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.exceptions.TomcatCleanupException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

public class TomcatCleanupExceptionHandler extends AbstractExceptionHandler {

    private Messages msg;

    public TomcatCleanupExceptionHandler(Messages msg) {
        super(TomcatCleanupException.class);
        this.msg = msg;
    }

    @Override
    protected void doHandle(ExceptionEvent event, App app, @Nullable Project project) {
        if (event.isNotification()) {
            Throwable throwable = event.getThrowable();
            // For root-cause-only events the innermost cause is described. Otherwise the top-level
            // throwable is used, which may be a wrapper around the matched exception.
            if (event.isRootCauseOnly()) {
                throwable = Throwables.getRootCause(throwable);
            }
            app.showWrapNotification(msg.get("TomcatCleanupExceptionHandler.caption"),
                    msg.format("TomcatCleanupExceptionHandler.description", throwable.toString()));
        }
    }
}
