/*
 * Vaadin error handler that logs each uncaught error and then chooses how to show it from the
 * throwable's root cause. A property value error becomes a tray message. A validation error
 * becomes an error marker on the failing component. Any other cause is wrapped in a DbErrorEvent,
 * which goes to the EventBus bean, or straight to the app when no such bean is found.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.events.DbErrorEvent;
import com.telsaria.studio.common.exceptions.PropertyValueException;
import com.vaadin.data.Validator;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.ErrorHandler;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.SystemError;
import com.vaadin.ui.AbstractComponent;

import java.net.SocketException;

class AppErrorHandler implements ErrorHandler {
    final App app;

    AppErrorHandler(App app) {
        this.app = app;
    }

    public void error(ErrorEvent event) {
        // Only the top-level throwable is tested here. A SocketException wrapped in another
        // exception therefore takes the path below and is logged at error level.
        if (event.getThrowable() instanceof SocketException) {
            // Most likely a browser closed the socket
            app.log.info("SocketException occured. Most likely a browser closed the socket.");
        } else {
            app.log.error("Exception occured", event.getThrowable());
            Throwable rootCause = Throwables.getRootCause(event.getThrowable());
            if (rootCause instanceof PropertyValueException) {
                final PropertyValueException exception = (PropertyValueException) rootCause;
                // A null or empty message shows nothing, but the return below still ends the
                // handling.
                if (!Strings.isNullOrEmpty(exception.getMessage())) {
                    if (!Strings.isNullOrEmpty(exception.getDescription()))
                        app.showTrayMessageWithDescription(exception.getMessage(), exception.getDescription());
                    else
                        app.showTrayMessage(exception.getMessage());
                }
                return;
            }
            if (rootCause instanceof Validator.InvalidValueException) {
                // Validation errors that do not come from a connector are only logged.
                if (!(event instanceof ClientConnector.ConnectorErrorEvent)) return;
                ClientConnector.ConnectorErrorEvent connectorErrorEvent = (ClientConnector.ConnectorErrorEvent) event;
                if (connectorErrorEvent.getConnector() instanceof AbstractComponent) {
                    if (rootCause instanceof ErrorMessage) {
                        ((AbstractComponent) connectorErrorEvent.getConnector()).setComponentError((ErrorMessage) rootCause);
                    } else {
                        ((AbstractComponent) connectorErrorEvent.getConnector()).setComponentError(new SystemError(rootCause));
                    }
                }
                return;
            }
            DbErrorEvent dbErrorEvent = new DbErrorEvent(this, rootCause,true, true, true, false);
            EventBus eventBus = app.findBean(EventBus.class);
            // Falls back to the app's own reporting when no EventBus bean can be found.
            if (eventBus != null) {
                eventBus.post(dbErrorEvent);
            }
            else {
                app.reportException(dbErrorEvent);
            }
        }
    }
}
