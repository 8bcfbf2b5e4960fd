/*
 * Reports Studio errors: every event is logged as a warning and handle returns true, and events
 * flagged for notification also raise an error balloon that points to the IDE log file.
 */
package com.telsaria.studio.backend.exceptions.handling;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultExceptionHandler implements ExceptionHandler {
    private Logger log = Logger.getInstance(getClass());

    @Override
    public boolean handle(@NotNull ExceptionEvent event, @Nullable Project project) {
        // Cancellation exceptions are kept out of the balloon, though they still reach the warning
        // log below.
        if(event.isNotification() && !(event.getThrowable() instanceof ProcessCanceledException)){
            String caption = event.getCaption() != null ? event.getCaption() : "Studio Error";
            // Resolves to the system path plus log/idea.log; it is shown in the message so the
            // user can find the stack trace.
            Path ideaLog = Paths.get(PathManager.getSystemPath(), "log", "idea.log");
            CubaNotificationsManager.showNotification(caption,
                    event.getThrowable().toString() + "<br/> See log file for details (" + ideaLog.toString() + ")",
                    NotificationType.ERROR, project, true);
        }
        log.warn("Studio error:", event.getThrowable());
        return true;
    }
}
