/*
 * Last-resort handler that shows an exception as a tray notification at the bottom left, with the
 * throwable's toString as its text. It returns true for every error, including one with no
 * exception. When ErrorInfo asks for the root cause, it first declines errors whose root cause
 * comes from a thread interrupt.
 */
package com.telsaria.studio.ui.exception;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.ErrorInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.shared.Position;
import com.vaadin.ui.Notification;

import java.nio.channels.ClosedByInterruptException;

import javax.annotation.Nullable;

public class DefaultExceptionHandler implements ExceptionHandler {

    private Messages messages;

    public DefaultExceptionHandler(Messages messages) {
        this.messages = messages;
    }

    @Override
    public boolean handle(ErrorInfo errorInfo, App app, @Nullable Project project) {
        if (errorInfo.hasException()) {
            Throwable throwable = errorInfo.getThrowable();
            // Only when isRootCause is set is the root cause examined. An InterruptedException or
            // ClosedByInterruptException there returns false and shows nothing; otherwise the
            // top-level throwable is shown even if an interrupt lies beneath it.
            if (errorInfo.isRootCause()) {
                Throwable rootCause = Throwables.getRootCause(throwable);
                if (rootCause instanceof InterruptedException || rootCause instanceof ClosedByInterruptException) {
                    return false;
                }
            }

            // toString gives the class name followed by the message, and newlines become <br/>.
            Notification notification = new Notification(
                    messages.getMessage("DefaultExceptionHandler.caption"),
                    throwable.toString().replace("\n", "<br/>")
            );
            // 5000 ms keeps the notification on screen for five seconds.
            notification.setDelayMsec(5000);
            notification.setStyleName("tray");
            notification.setPosition(Position.BOTTOM_LEFT);
            app.showNotification(notification);
        }
        return true;
    }
}
