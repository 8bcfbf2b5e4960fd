/*
 * Claims events whose cause chain holds an HsqlConnectionException. When the event asks to show a
 * message, it shows an error built from the top throwable's message and its direct cause.
 */
package com.telsaria.studio.ui.exceptionhandling;

import com.telsaria.studio.backend.ed.ddl.HsqlDialect;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.exceptions.HsqlConnectionException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.net.BindException;

import javax.annotation.Nullable;

public class HsqlConnectionExceptionHandler extends AbstractExceptionHandler {

    private Messages messages;
    private HsqlDialect dialect;

    public HsqlConnectionExceptionHandler(Messages messages, HsqlDialect dialect) {
        super(HsqlConnectionException.class);
        this.messages = messages;
        this.dialect = dialect;
    }

    @Override
    protected void doHandle(ExceptionEvent event, App app, @Nullable Project project) {
        if (event.isShowMessage()) {
            Throwable throwable = event.getThrowable();
            // A null message starts the text empty. The cause, if present, is appended after <br/>
            // using its toString.
            StringBuilder msg = new StringBuilder(throwable.getMessage() != null ? throwable.getMessage() : "");
            if (throwable.getCause() != null) {
                msg.append("<br/>").append(throwable.getCause());
            }
            // A BindException cause adds a localized hint with a port: the project's main database
            // port from the dialect, or 9001 when no project is open.
            if (throwable.getCause() instanceof BindException) {
                msg.append(messages.getMessage("HsqlConnectionExceptionHandler.msgBindException",
                        new Object[]{project == null
                                ? 9001
                                : dialect.getPort(project.getMainDbProperties())}));
            }
            app.showError(messages.getMessage("HsqlConnectionExceptionHandler.caption"), msg.toString());
        }
    }
}
