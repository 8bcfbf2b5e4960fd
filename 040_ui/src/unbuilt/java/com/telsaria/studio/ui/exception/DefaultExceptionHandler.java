/*
 * Fallback handler that shows any error as a tray notification in the bottom-left corner. Its
 * caption comes from the messages. Its text is the error's toString, with newlines turned into
 * <br/>.
 */
package com.telsaria.studio.ui.exception;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.support.ErrorInfo;
import com.telsaria.studio.common.model.ConnectionContext;
import com.telsaria.studio.ui.app.App;
import com.vaadin.shared.Position;
import com.vaadin.ui.Notification;

import java.nio.channels.ClosedByInterruptException;

import javax.annotation.Nullable;

public class DefaultExceptionHandler implements ExceptionHandler {
    private Messages context;

    public DefaultExceptionHandler(Messages context) {
        this.context = context;
    }

    @Override
    public boolean handle(ErrorInfo errorInfo, App app, @Nullable ConnectionContext connectionContext) {
        // Returns true whether or not the error is shown; the interruption case below is the only
        // path that returns false.
        if (errorInfo.shouldShow()) {
            Throwable error = errorInfo.getThrowable();

            // return false if this is InterruptedException

            if (errorInfo.isWrapped()) {
                Throwable rootCause = Throwables.getRootCause(error);
                if (rootCause instanceof InterruptedException ||
                        rootCause instanceof ClosedByInterruptException) {
                    // ExceptionHandlerChain ignores this handler's result, so there the only
                    // effect is that no notification appears.
                    return false;
                }
            }

            Notification notification = new Notification(
                    context.getMessage("DefaultExceptionHandler.caption"),
                    error.toString().replace("\n", "<br/>"));
            // The notification stays visible for 5000 ms, which is 5 seconds.
            notification.setDelayMsec(5000);
            notification.setStyleName("tray");
            notification.setPosition(Position.BOTTOM_LEFT);
            app.showNotification(notification);
        }
        return true;
    }
}
