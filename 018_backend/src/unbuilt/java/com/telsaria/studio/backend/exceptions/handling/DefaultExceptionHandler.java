/*
 * Catch-all handler: it shows an error notification only when the event asks for one, always logs
 * the throwable, and always returns true, so it claims every event passed to it.
 */
package com.telsaria.studio.backend.exceptions.handling;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultExceptionHandler implements ExceptionHandler {

  private Logger log = LoggerFactory.getLogger(getClass());

  @Override
  public boolean handle(ExceptionEvent event, Project project) {
    if (event.isNotification()) {
      // Uses the event's own caption when it has one, otherwise a generic title.
      String caption = event.getCaption() != null ? event.getCaption() : "Studio Error";
      // The path to idea.log in the IDE log directory is only written into the text, and the
      // file's existence is not checked.
      Path logFile = Paths.get(PathManager.getLogPath(), "idea.log");
      CubaNotificationsManager.showNotification(caption,
          event.getThrowable().toString() + "<br/> See log file for details (" + logFile.toString() + ")",
          NotificationType.ERROR,
          project,
          true);
    }
    // Logging happens whether or not a notification was shown.
    log.warn("Studio error:", event.getThrowable());
    return true;
  }
}
