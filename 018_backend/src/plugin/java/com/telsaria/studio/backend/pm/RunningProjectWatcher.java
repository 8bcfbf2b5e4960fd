/*
 * Polls whether anything accepts connections on localhost at the project's configured Tomcat port,
 * and broadcasts changes in that state. initComponent subscribes to project-import events and
 * schedules checkRunning once a second on the shared application scheduler; disposeComponent
 * cancels that schedule. checkRunning caches the result in running and publishes to
 * RUNNING_STATE_TOPIC only when it changes. projectImported uses the same probe once, to warn when
 * the port is already taken as the project opens.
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
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.messages.MessageBus;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class RunningProjectWatcher implements ProjectDataImportedListener, ProjectComponent {

    private static final Logger log = Logger.getInstance(RunningProjectWatcher.class);

    public static final String HOST = "localhost";
    private Project project;
    private MessageBus messageBus;
    /**
     * Null until the first completed check, and isRunning reports that as unknown; volatile
     * because the scheduler thread writes it while other threads read it.
     */
    private volatile Boolean running;
    private ScheduledFuture timer;
    private final StudioProject studioProject;
    private final PluginApplicationConfigState appConfigState;
    /**
     * Cleared after the first projectImported call, so the port warning is considered only once
     * per component.
     */
    private boolean firstImport = true;

    public RunningProjectWatcher(Project project, MessageBus messageBus, StudioProject studioProject, PluginApplicationConfigState appConfigState) {
        this.project = project;
        this.messageBus = messageBus;
        this.studioProject = studioProject;
        this.appConfigState = appConfigState;
    }

    public static RunningProjectWatcher getInstance(Project project) {
        return project.getComponent(RunningProjectWatcher.class);
    }

    @Override
    public void initComponent() {
        ProjectDataImportedListener.subscribe(project, this);
        // An initial delay of 0 runs the first check at once; the fixed delay counts from the end
        // of each check, so a slow connect postpones the next check rather than overlapping it.
        timer = AppExecutorUtil.getAppScheduledExecutorService()
                .scheduleWithFixedDelay(this::checkRunning, 0L, 1L, TimeUnit.SECONDS);
    }

    @Override
    public void disposeComponent() {
        if (timer != null) {
            // Passing false lets a check already in progress finish instead of interrupting it.
            timer.cancel(false);
        }
    }

    @Nullable
    public Boolean isRunning() {
        return running;
    }

    private void checkRunning() {
        if (!project.isInitialized()) {
            return;
        }
        boolean newRunning = isNowRunning();
        // The null test makes the very first result always publish, even when it is false.
        if ((running) == null || newRunning != running) {
            running = newRunning;
            messageBus.syncPublisher(RunningStateChangeListener.RUNNING_STATE_TOPIC).onRunningStateChanged(newRunning);
        }
    }

    public boolean isNowRunning() {
        // A non-numeric port such as "80a" gives null from tryParse and counts as not running.
        Integer port = Ints.tryParse(studioProject.getTomcatPort());
        if (port == null) {
            log.debug("Invalid port format");
            return false;
        }
        // Only whether the connection succeeds matters; try-with-resources closes the socket at
        // once.
        try (Socket ignored = new Socket(HOST, port)) {
            // if connection succeeded, the port is in use
            log.debug("Successfully connected to {}:{}", HOST, port);
            return true;
        } catch (IOException ignored) {
            log.debug("Could not connect to {}:{}: {}", HOST, port, ignored);
            return false;
        }
    }

    @Override
    public void projectImported() {
        // firstImport is tested first, so later imports never open a probe socket.
        if (firstImport && studioProject.isCubaProjectParsed() && isNowRunning() && appConfigState.warningIfPortInUse) {
            String port = studioProject.getTomcatPort();
            log.debug("Address {}:{} is in use when project is opened", HOST, port);
            CubaNotificationsManager.showNotification(
                    MainResourceBundle.message("RunningProjectWatcher.appPortIsOccupiedOnProjectStart.caption", HOST, port),
                    MainResourceBundle.message("RunningProjectWatcher.appPortIsOccupiedOnProjectStart"),
                    NotificationType.WARNING,
                    project,
                    true
            );
        }
        firstImport = false;
    }
}
