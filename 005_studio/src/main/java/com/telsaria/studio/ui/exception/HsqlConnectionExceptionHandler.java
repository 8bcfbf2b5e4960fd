/*
 * Reports an HsqlConnectionException found in the cause chain. The notification is built as HTML
 * text from the top-level throwable's message and its direct cause.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.backend.ed.ddl.HsqlServer;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.exceptions.HsqlConnectionException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.net.BindException;

import javax.annotation.Nullable;

public class HsqlConnectionExceptionHandler extends AbstractExceptionHandler {

    private Messages msg;
    private HsqlServer hsqlServer;

    public HsqlConnectionExceptionHandler(Messages msg, HsqlServer hsqlServer) {
        super(HsqlConnectionException.class);
        this.msg = msg;
        this.hsqlServer = hsqlServer;
    }

    @Override
    protected void doHandle(ExceptionEvent event, App app, @Nullable Project project) {
        if (event.isNotification()) {
            Throwable throwable = event.getThrowable();

            // Uses the top-level throwable, not the matched exception, so a wrapper's message may
            // appear here. A null message gives an empty start.
            StringBuilder description = new StringBuilder(throwable.getMessage() != null ? throwable.getMessage() : "");
            if (throwable.getCause() != null) {
                description.append("<br/>").append(throwable.getCause());
            }
            // A BindException cause appends a bundle message formatted with a port. The port is
            // read from the project's main DB properties through hsqlServer, or is the literal
            // 9001 when no project is open.
            if (throwable.getCause() instanceof BindException) {
                description.append(msg.format("HsqlConnectionExceptionHandler.msgBindException",
                        project == null ? 9001 : hsqlServer.getPropertiesPort(project.getMainDbProperties())));
            }

            app.showWrapNotification(msg.get("HsqlConnectionExceptionHandler.caption"), description.toString());
        }
    }
}
