/*
 * Last-resort handler that turns an event into a tray notification. It swallows events that are
 * not meant to notify, and it may decline events whose root cause is an interruption.
 */
package com.telsaria.studio.ui.exceptionhandling;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ClosableNotification;
import com.vaadin.shared.Position;

import java.nio.channels.ClosedByInterruptException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class GenericExceptionHandler implements ExceptionHandler {
    private Messages messages;

    public GenericExceptionHandler(Messages messages) {
        this.messages = messages;
    }

    @Override
    public boolean handle(ExceptionEvent event, App app, @Nullable Project project) {
        // Non-notification events are claimed with no output, so they stop here unseen.
        if (!event.isNotification()) {
            return true;
        } else {
            Throwable throwable = event.getThrowable();

            // An InterruptedException or ClosedByInterruptException at the bottom of the chain is
            // skipped only when the event asks for the root cause. Returning false here shows
            // nothing.
            if (event.isRootCauseOnly()) {
                Throwable root = Throwables.getRootCause(throwable);
                if (root instanceof InterruptedException || root instanceof ClosedByInterruptException) {
                    return false;
                }
            }

            ClosableNotification notification;
            // Console events with an open project get a bare, non-closable message. A blank
            // message falls back to toString, which gives the class name and message.
            if (event.isConsole() && project != null) {
                String msg = throwable.getMessage();
                if (StringUtils.isBlank(msg)) {
                    msg = throwable.toString();
                }
                notification = new ClosableNotification(msg);
                notification.setClosable(false);
            } else {
                // Other events show a captioned notice with the full toString, with newlines
                // turned into <br/>.
                notification = new ClosableNotification(
                        messages.getMessage("DefaultExceptionHandler.caption"),
                        throwable.toString().replace("\n", "<br/>"));
            }
            // Every notification shown here stays 5000 ms, or five seconds, and is styled as a
            // tray at the bottom left.
            notification.setDelayMsec(5000);
            notification.setStyleName("tray");
            notification.setPosition(Position.BOTTOM_LEFT);
            app.showNotification(notification);
            return true;
        }
    }
}
