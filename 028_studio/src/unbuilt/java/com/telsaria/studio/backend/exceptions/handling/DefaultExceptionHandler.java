/*
 * Fallback handler that accepts every exception event, always returning true: it logs the
 * throwable and, when the event asks for a notification, also shows an error pointing to the IDE
 * log file.
 */
package com.telsaria.studio.backend.exceptions.handling;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.nio.file.Paths;

public class DefaultExceptionHandler implements ExceptionHandler {
    private Logger log = Logger.getInstance(getClass());

    @Override
    public boolean handle(ExceptionEvent event, Project project) {
        if (event.isNotification()) {
            // A null caption falls back to "Studio Error".
            String caption = event.getCaption() != null ? event.getCaption() : "Studio Error";
            // The IDE log directory joined with idea.log, quoted in the notification text.
            Path logFilePath = Paths.get(PathManager.getLogPath(), "idea.log");
            CubaNotificationsManager.showNotification(caption,
                    event.getThrowable().toString() + "<br/> See log file for details (" + logFilePath.toString() + ")",
                    NotificationType.ERROR, project, true);
        }
        log.warn("Studio error:", event.getThrowable());
        return true;
    }
}
