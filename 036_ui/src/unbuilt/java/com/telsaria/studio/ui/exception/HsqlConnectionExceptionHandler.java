/*
 * Shows an HSQL connection failure as the top-level message, then the direct cause on a new line.
 * When that direct cause is a BindException, a localized hint with a port number follows.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.backend.db.hsql.PortProvider;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.ErrorInfo;
import com.telsaria.studio.common.exception.HsqlConnectionException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.net.BindException;

import javax.annotation.Nullable;

public class HsqlConnectionExceptionHandler extends AbstractExceptionHandler {

    private Messages messages;
    private PortProvider portProvider;

    public HsqlConnectionExceptionHandler(Messages messages, PortProvider portProvider) {
        super(HsqlConnectionException.class);
        this.messages = messages;
        this.portProvider = portProvider;
    }

    @Override
    protected void doHandle(ErrorInfo errorInfo, App app, @Nullable Project project) {
        if (errorInfo.hasException()) {
            Throwable throwable = errorInfo.getThrowable();
            // A null message becomes an empty string, so the builder starts blank.
            StringBuilder builder = new StringBuilder(throwable.getMessage() != null ? throwable.getMessage() : "");
            if (throwable.getCause() != null) {
                builder.append("<br/>").append(throwable.getCause());
            }
            // Only the immediate cause is checked, not the whole chain. The port comes from
            // PortProvider with the project's main DB properties, or the fixed value 9001 when
            // there is no project.
            if (throwable.getCause() instanceof BindException) {
                builder.append(messages.getMessage("HsqlConnectionExceptionHandler.msgBindException",
                        new Object[]{project == null ? 9001 : portProvider.getPort(project.getMainDbProperties())}));
            }
            app.showMessage(messages.getMessage("HsqlConnectionExceptionHandler.caption"), builder.toString());
        }
    }
}
