/*
 * Polls once per second whether something accepts TCP connections on localhost at the project's
 * configured Tomcat port, and keeps the result as the project's running state. Each change,
 * including the first result, is published on the message bus from the UI thread. It also listens
 * for project-data imports. On the first import only, it warns when the port is already taken and
 * the warning setting is on.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.events.RunningStateChangeListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.messages.MessageBus;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class RunningProjectWatcher implements ProjectDataImportedListener, ProjectComponent {
    private static final Logger log = Logger.getInstance(RunningProjectWatcher.class);

    public static final String HOST = "localhost";

    private Project project;
    private MessageBus messageBus;
    /**
     * Null until the first check has run. It is written by the scheduler thread and read through
     * isRunning, so it is volatile and readers on other threads see the latest value.
     */
    private volatile Boolean running;
    private ScheduledFuture timer;
    private final StudioProject studioProject;
    private final PluginApplicationConfigState appConfigState;
    private boolean firstImport = true;

    public RunningProjectWatcher(Project project) {
        this.project = project;
        messageBus = project.getMessageBus();
        studioProject = StudioProject.getInstance(project);
        appConfigState = PluginApplicationConfigState.getInstance().getState();
    }

    public static RunningProjectWatcher getInstance(Project project) {
        return (RunningProjectWatcher) project.getComponent(RunningProjectWatcher.class);
    }

    @Override
    public void initComponent() {
        ProjectDataImportedListener.subscribe(project,this);
        ScheduledExecutorService executorService = AppExecutorUtil.getAppScheduledExecutorService();
        // The first check starts with no delay, and each later one waits one second after the
        // previous check ends. The future is kept so disposeComponent can cancel it without
        // interrupting a running check.
        timer = executorService.scheduleWithFixedDelay(this::checkRunning, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    public void disposeComponent() {
        if (timer != null)
            timer.cancel(false);
    }

    @Nullable
    public Boolean isRunning() {
        return running;
    }

    private void checkRunning() {
        if (!project.isInitialized())
            return;

        boolean nowRunning = isNowRunning();
        // Publishing only on change keeps listeners quiet while the state holds steady. The
        // captured nowRunning is sent, not the field.
        if (running == null || nowRunning != running) {
            running = nowRunning;
            ApplicationManager.getApplication().invokeLater(() -> {
                // The message bus may be disposed by the time the queued task runs, for example
                // after the project closes.
                if (messageBus.isDisposed())
                    return;
                messageBus.syncPublisher(RunningStateChangeListener.RUNNING_STATE_TOPIC)
                        .onRunningStateChanged(nowRunning);
            });
        }
    }

    public boolean isNowRunning() {
        // tryParse gives null for a non-numeric port such as 8080x, and a null port counts as not
        // running.
        Integer port = Ints.tryParse(studioProject.getTomcatPort());

        if (port == null) {
            // bad config
            log.debug("Invalid port format");
            return false;
        }

        // A successful connect counts as running, and try-with-resources closes the socket at
        // once. Any IOException, such as connection refused, counts as not running.
        try (Socket ignored = new Socket(HOST, port)) {
            log.trace("Successfully connected to localhost:" + port);
            return true;

        } catch (IOException e) {
            log.trace(String.format("Could not connect to %s:%s: %s", HOST, port, e));
            return false;
        }
    }

    @Override
    public void projectImported() {
        if (firstImport
                && studioProject.isCubaProjectParsed()
                && isNowRunning()
                && appConfigState.warningIfPortInUse) {
            String port = studioProject.getTomcatPort();
            log.debug("Address {}:{} is in use when project is opened", HOST, port);

            CubaNotificationsManager.showNotification(
                    MainResourceBundle.message(
                            "RunningProjectWatcher.appPortIsOccupiedOnProjectStart.caption",
                            HOST, port),
                    MainResourceBundle.message(
                            "RunningProjectWatcher.appPortIsOccupiedOnProjectStart"),
                    NotificationType.WARNING, project, true
            );
        }

        // Cleared after every import, so later imports never warn, even when the first one did
        // not.
        firstImport = false;
    }
}
