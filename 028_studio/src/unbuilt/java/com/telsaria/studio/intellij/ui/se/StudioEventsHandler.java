/*
 * Subscribes one handler to three message bus topics and turns each received call into UI on the
 * event dispatch thread: a dialog, a trial subscription prompt or a balloon notification tied to
 * the first open project with a parsed model. Every handler defers its work through invokeLater,
 * so it can be called from any thread. Construction also redirects the embedded browser's three
 * loggers to size-capped files under the IDE log directory.
 */
package com.telsaria.studio.intellij.ui.se;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.lc.g;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.messages.MessageBus;
import com.teamdev.jxbrowser.chromium.LoggerProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.UtilResourceBundle.message;

/**
 * Listener for events sent from Cuba Studio internal logic
 */
public class StudioEventsHandler implements com.telsaria.studio.backend.lc.c
    , com.telsaria.studio.backend.lc.f
    , g {
  private static final String STORE_URL = "https://www.studio-store.example/store/#/store/studio";

  private static final Logger LOG = Logger.getInstance(StudioEventsHandler.class);
  /**
   * Each browser log file is capped at one million bytes; with a single generation, FileHandler
   * restarts that file once the cap is reached.
   */
  private static final int LOG_FILE_LIMIT = 1000000;

  public StudioEventsHandler(MessageBus messageBus) {
    // Each topic gets its own connection, and none is disconnected here, so the handler listens
    // for the bus's lifetime.
    messageBus.connect().subscribe(com.telsaria.studio.backend.lc.c.a, this);
    messageBus.connect().subscribe(com.telsaria.studio.backend.lc.f.a, this);
    messageBus.connect().subscribe(g.a, this);

    initBrowserLogs();
  }

  private void initBrowserLogs() {
    // Only warnings and more severe browser messages are written.
    LoggerProvider.setLevel(Level.WARNING);

    String directoryPath = PathManager.getLogPath() + "/jxbrowser/";
    boolean isDirectoryCreated = FileUtil.createDirectory(new File(directoryPath));
    // When the folder cannot be made, the browser loggers keep whatever handlers they already had.
    if (isDirectoryCreated) {
      initLogger(LoggerProvider.getBrowserLogger(), directoryPath + "browser.log");
      initLogger(LoggerProvider.getIPCLogger(), directoryPath + "ipc.log");
      initLogger(LoggerProvider.getChromiumProcessLogger(), directoryPath + "chromium.log");
    }
  }

  private static void initLogger(java.util.logging.Logger logger, String fileName) {
    try {
      // Append mode keeps earlier output across IDE restarts until the size cap is hit.
      FileHandler fileHandler = new FileHandler(fileName, LOG_FILE_LIMIT, 1, true);
      fileHandler.setEncoding(StandardCharsets.UTF_8.name());
      fileHandler.setFormatter(new SimpleFormatter());

      // Existing handlers are removed so browser output goes only to this file.
      Handler[] handlers = logger.getHandlers();
      for (Handler handler : handlers) {
        logger.removeHandler(handler);
      }
      logger.addHandler(fileHandler);
    } catch (IOException e) {
      // A failure leaves this logger unchanged and is only logged; the remaining loggers are still
      // set up.
      LOG.warn("Exception during init logger for JxBrowser", e);
    }
  }

  public void a(com.telsaria.studio.backend.lc.b event) {
    ApplicationManager.getApplication().invokeLater(() ->
        new a(findCubaProject(), event.a(), event.b()).show()
    );
  }

  public void a(Date expirationDate, Runnable onSubscribeRoutine, boolean showSuggestionUponStart) {
    // A startup suggestion is dropped once the user has ticked do-not-ask, which cleared this
    // flag; calls with showSuggestionUponStart false always show the dialog.
    if (showSuggestionUponStart && !PluginApplicationConfigState.getInstance().suggestTrialSubscription) return;

    ApplicationManager.getApplication().invokeLater(() ->
        {
          boolean subscribe = new TrialSubscriptionAvailableWindow(expirationDate,
              findCubaProject(),
              showSuggestionUponStart).showAndGet();
          // showAndGet() blocks until the dialog closes; only the OK choice runs the subscribe
          // routine, on the event thread.
          if (subscribe) {
            onSubscribeRoutine.run();
          }
        }
    );
  }

  public void a(boolean success) {
    Application application = ApplicationManager.getApplication();
    application.invokeLater(() ->
        CubaNotificationsManager.showNotification((success ? message("TSA.success") : message("TSA.failed")), findCubaProject())
    );
  }

  @Nullable
  private Project findCubaProject() {
    // Returns null when no open project has a parsed model, so dialogs and notifications then have
    // no parent project.
    Project project = Arrays.stream(ProjectManager.getInstance().getOpenProjects())
        .filter(StudioProject::isCubaProjectParsed)
        .findFirst()
        .orElse(null);
    return project;
  }

  public void a(long daysToExpire) {
    String period;

    // For example, 0 gives "today at 11:59 pm", 1 gives "in 1 day", and 5 takes the last branch to
    // give "in 5 days".
    if (daysToExpire == 0) {
      period = "today at 11:59 pm";
    } else if (daysToExpire == 1) {
      period = "in 1 day";
    } else {
      period = "in " + daysToExpire + " days";
    }

    Application application = ApplicationManager.getApplication();
    application.invokeLater(() ->
        CubaNotificationsManager.showNotification(null, message("TSE.aboutTo", period), NotificationType.INFORMATION, findCubaProject(),
            null, new NotificationAction[]{new OpenStoreAction(this)}, true)
    );
  }

  public void a() {
    Application application = ApplicationManager.getApplication();
    application.invokeLater(() ->
        CubaNotificationsManager.showNotification(null, message("TSE.done"), NotificationType.INFORMATION, findCubaProject(),
            null, new NotificationAction[]{new OpenStoreAction(this)}, true)
    );
  }
}
