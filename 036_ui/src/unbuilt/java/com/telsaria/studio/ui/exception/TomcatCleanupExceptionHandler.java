/*
 * Reports a TomcatCleanupException found anywhere in the cause chain with a localized message that
 * includes the throwable's toString. When ErrorInfo asks for root causes, the root cause replaces
 * the top-level error in that text.
 */
package com.telsaria.studio.ui.exception;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.ErrorInfo;
import com.telsaria.studio.common.exception.TomcatCleanupException;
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
    protected void doHandle(ErrorInfo errorInfo, App app, @Nullable Project project) {
        if (errorInfo.hasException()) {
            Throwable throwable = errorInfo.getThrowable();
            // For example, for a wrapper whose root is an IOException, the message shows the
            // IOException's toString when isRootCause is true, and the wrapper's toString
            // otherwise.
            if (errorInfo.isRootCause()) {
                throwable = Throwables.getRootCause(throwable);
            }

            app.showMessage(messages.getMessage("TomcatCleanupExceptionHandler.caption"),
                    messages.getMessage("TomcatCleanupExceptionHandler.description", new Object[]{throwable.toString()}));
        }
    }
}
