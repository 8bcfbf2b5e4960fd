/*
 * Routes uncaught Vaadin errors by kind. A top-level SocketException is only logged at info level.
 * Anything else is logged as an error and reduced to its root cause, which picks the path. A
 * NotificationException becomes a user notification, and a validation failure is attached to the
 * component that raised it. Any other cause is wrapped in an ExceptionEvent and posted on the
 * EventBus, or handed straight to the app when no bus service is available.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.event.ExceptionEvent;
import com.telsaria.studio.common.exception.NotificationException;
import com.vaadin.data.Validator;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.ErrorHandler;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.SystemError;
import com.vaadin.shared.Connector;
import com.vaadin.ui.AbstractComponent;

import java.net.SocketException;

class AppErrorHandler implements ErrorHandler {

    final App app;

    AppErrorHandler(App app) {
        this.app = app;
    }

    @Override
    public void error(ErrorEvent event) {
        // Only the outermost throwable is tested here, so a SocketException wrapped inside another
        // exception is logged as an error and follows the root-cause path.
        if ( event.getThrowable() instanceof SocketException ) {
            // Most likely a browser closed the socket
            app.log.info("SocketException occured. Most likely a browser closed the socket.");
            return;
        }

        app.log.error("Exception occured", event.getThrowable());
        Throwable rootCause = Throwables.getRootCause(event.getThrowable());
        if (rootCause instanceof NotificationException) {
            final NotificationException notification = (NotificationException) rootCause;
            // A notification with a null or empty message shows nothing at all; the description is
            // passed along only when it is non-empty too.
            if (!Strings.isNullOrEmpty(notification.getMessage())) {
                if (!Strings.isNullOrEmpty(notification.getDescription())) {
                    app.showNotification(notification.getMessage(), notification.getDescription());
                } else {
                    app.showNotification(notification.getMessage());
                }
            }
            return;
        }

        if (rootCause instanceof Validator.InvalidValueException) {
            // Without a connector error event there is no component to mark, so the validation
            // failure is dropped without any user feedback.
            if (!(event instanceof ClientConnector.ConnectorErrorEvent)) {
                return;
            }
            Connector component = ((ClientConnector.ConnectorErrorEvent) event).getConnector();
            if (component instanceof AbstractComponent) {
                if (rootCause instanceof ErrorMessage) {
                    ((AbstractComponent) component).setComponentError(((ErrorMessage) rootCause));
                } else {
                    ((AbstractComponent) component).setComponentError(new SystemError(rootCause));
                }
            }
        } else {
            ExceptionEvent exceptionEvent = new ExceptionEvent(this, rootCause, true, true, true, false);
            EventBus eventBus = app.getService(EventBus.class);
            if (eventBus != null) {
                eventBus.post(exceptionEvent);
            } else {
                app.handleException(exceptionEvent);
            }
        }
    }
}
