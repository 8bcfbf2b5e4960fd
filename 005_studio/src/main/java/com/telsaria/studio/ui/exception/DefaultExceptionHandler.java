/*
 * Fallback handler run when no other handler claimed the event, showing a five-second tray
 * notification at the bottom left. Console events with an open project get the bare error message.
 * All other events get a captioned notification with the full toString. Interruption root causes
 * are skipped when the event asks for root-cause handling.
 */
package com.telsaria.studio.ui.exception;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.shared.Position;

import java.nio.channels.ClosedByInterruptException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class DefaultExceptionHandler implements ExceptionHandler {

    private Messages msg;

    public DefaultExceptionHandler(Messages msg) {
        this.msg = msg;
    }

    @Override
    public boolean handle(ExceptionEvent event, App app, @Nullable Project project) {
        if (event.isNotification()) {
            Throwable throwable = event.getThrowable();
            if (event.isRootCauseOnly()) {
                Throwable rootCause = Throwables.getRootCause(throwable);
                // Root causes from thread interruption produce no notification, and false is
                // returned.
                if ((rootCause instanceof InterruptedException)
                    || (rootCause instanceof ClosedByInterruptException)) {
                    return false;
                }
            }
            App.StudioNotification notification;
            if (event.isConsole() && project != null) {
                String errorMsg = throwable.getMessage();
                // Falls back to toString when the message is null or whitespace. For example, a
                // NullPointerException without a message shows just its class name.
                if (StringUtils.isBlank(errorMsg)) {
                    errorMsg = throwable.toString();
                }
                notification = new App.StudioNotification(errorMsg);
                // Console notifications carry only the message text and have console writing
                // turned off.
                notification.setWriteConsole(false);
            } else {
                notification = new App.StudioNotification(msg.get("DefaultExceptionHandler.caption"),
                        throwable.toString().replace("\n", "<br/>"));
            }
            notification.setDelayMsec(5000);
            notification.setStyleName("tray");
            notification.setPosition(Position.BOTTOM_LEFT);
            app.showWrapNotification(notification);
        }
        // Returns true whether or not a notification was shown, including for events that are not
        // notifications.
        return true;
    }

}
