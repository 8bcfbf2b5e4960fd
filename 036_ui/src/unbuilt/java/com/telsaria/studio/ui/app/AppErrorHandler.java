/*
 * Sorts errors raised while serving UI requests into ones that are dropped, shown to the user, or
 * broadcast. A SocketException is logged at info level and ignored. Every other throwable is
 * logged and reduced to its root cause. A ModelException becomes a message dialog, and a
 * validation failure is attached to the component that raised it. Anything else is wrapped in an
 * ErrorInfo and posted to an event bus, looked up first on the app and then on its root context,
 * or handed to the app directly when neither has one.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.events.ErrorInfo;
import com.telsaria.studio.common.exceptions.ModelException;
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
        // Only the outermost throwable is tested, so a SocketException wrapped inside another
        // exception goes on and is logged as an error.
        if (event.getThrowable() instanceof SocketException) {
            app.log.info("SocketException occured. Most likely a browser closed the socket.");
            return;
        }
        app.log.error("Exception occured", event.getThrowable());
        // The cause chain is followed to its innermost throwable; a RuntimeException wrapping a
        // ModelException yields the ModelException, so the checks below see the model's own
        // message.
        Throwable rootCause = Throwables.getRootCause(event.getThrowable());
        if (rootCause instanceof ModelException) {
            ModelException modelException = (ModelException) rootCause;
            // A ModelException with an empty message shows nothing but still returns, so it never
            // reaches the event bus.
            if (!Strings.isNullOrEmpty(modelException.getMessage())) {
                if (!Strings.isNullOrEmpty(modelException.getDetails())) {
                    app.showMessageWithDetails(modelException.getMessage(), modelException.getDetails());
                } else {
                    app.showMessage(modelException.getMessage());
                }
            }
            return;
        } else if (rootCause instanceof Validator.InvalidValueException) {
            // The failing component is known only from a connector error event; any other event
            // carrying a validation failure is dropped without display.
            if (!(event instanceof ClientConnector.ConnectorErrorEvent)) {
                return;
            }
            Connector connector = ((ClientConnector.ConnectorErrorEvent) event).getConnector();
            if (connector instanceof AbstractComponent) {
                // The cause is used as is when it already is an ErrorMessage, and otherwise
                // wrapped in a SystemError so the component can still show it.
                if (rootCause instanceof ErrorMessage) {
                    ((AbstractComponent) connector).setComponentError((ErrorMessage) rootCause);
                } else {
                    ((AbstractComponent) connector).setComponentError(new SystemError(rootCause));
                }
            }
            return;
        }

        // Listeners receive the root cause, not the throwable the event carried.
        ErrorInfo errorInfo = new ErrorInfo(this, rootCause, true, true, true, false);
        EventBus eventBus = app.findBean(EventBus.class);
        // The root context is consulted only when the app has no EventBus bean of its own; the
        // null check keeps an app without a root context from failing here.
        if (eventBus == null && app.rootContext != null)
            eventBus = app.rootContext.findBean(EventBus.class);
        if (eventBus != null) {
            eventBus.post(errorInfo);
        } else {
            // no event bus is available, so the app handles the error itself
            app.handleErrorWithoutEventBus(errorInfo);
        }
    }
}
