package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.server.ClientConnector.ConnectorErrorEvent;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.ErrorHandler;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.SystemError;
import com.vaadin.shared.Connector;
import com.vaadin.ui.AbstractComponent;

import java.net.SocketException;

/**
 * Vaadin error handler. It ignores dropped sockets, shows SilentException texts, marks the
 * failing component on validation errors, and forwards everything else as an ExceptionEvent.
 */
class AppErrorHandler implements ErrorHandler {
    final App app;

    AppErrorHandler(App app) {
        this.app = app;
    }

    @Override
    public void error(ErrorEvent event) {
        if (event.getThrowable() instanceof SocketException) {
            // Most likely it is caused by the client closing the connection
            app.log.info("SocketException occured. Most likely a browser closed the socket.");
            return;
        }

        app.log.error("Exception occured", event.getThrowable());

        // Checks use the innermost cause, so a wrapped SilentException or InvalidValueException
        // is still recognised.
        Throwable rootThrowable = Throwables.getRootCause(event.getThrowable());
        if (rootThrowable instanceof SilentException) {
            SilentException detailedException = (SilentException)rootThrowable;
            // A SilentException with an empty message shows nothing; it has still been logged
            // above.
            if (!Strings.isNullOrEmpty(detailedException.getMessage())) {
                if (!Strings.isNullOrEmpty(detailedException.getDescription())) {
                    app.showWrapNotification(detailedException.getMessage(), detailedException.getDescription());
                } else {
                    app.showWrapNotification(detailedException.getMessage());
                }
            }
            return;
        }

        if (rootThrowable instanceof InvalidValueException) {
            // The error is shown only on the component that raised it. Without a component
            // connector it is dropped.
            if (event instanceof ConnectorErrorEvent) {
                Connector connector = ((ConnectorErrorEvent)event).getConnector();
                if (connector instanceof AbstractComponent) {
                    if(rootThrowable instanceof ErrorMessage)
                        ((AbstractComponent)connector).setComponentError((ErrorMessage)rootThrowable);
                    else
                        ((AbstractComponent)connector).setComponentError(new SystemError(rootThrowable));
                }
            }
            return;
        }

        // The event bus is preferred so its subscribers handle the event. handleException is the
        // path used only when no bus is found.
        ExceptionEvent exceptionEvent = new ExceptionEvent(this, rootThrowable, true, true, true, false);

        // Look up the event bus in this app first
        EventEngine backLoc = app.getBeanOrNull(EventEngine.class);
        // Fall back to the secondary locator
        if (backLoc == null && app.projectBeans != null) {
            backLoc = app.projectBeans.getBeanOrNull(EventEngine.class);
        }

        if (backLoc != null) {
            backLoc.post(exceptionEvent);
        } else {
            app._onException(exceptionEvent);
        }
    }
}
