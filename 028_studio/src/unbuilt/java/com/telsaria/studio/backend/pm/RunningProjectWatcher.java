/*
 * Project component that tracks whether the project's application is running by trying to open a
 * TCP connection to localhost on the project's Tomcat port once a second on the shared scheduled
 * executor. initComponent subscribes to project-import events and starts the timer, and
 * disposeComponent cancels it. Each change of the running state is published on the message bus
 * from the UI thread. On the first import only, and only if the project is parsed by then, a
 * warning is shown when the port is already taken and the setting enables it.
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
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Perform periodic checking for project application port. If it is occupied, project considered to be running, otherwise not.
 */
public class RunningProjectWatcher implements ProjectDataImportedListener, ProjectComponent {
    private static final Logger log = Logger.getInstance(RunningProjectWatcher.class);

    public static final String HOST = "localhost";

    private Project project;

    private MessageBus messageBus;

    /**
     * Written by the executor thread and read through isRunning from other threads, hence
     * volatile; it stays null until a check completes.
     */
    private volatile Boolean running;

    /**
     * Handle to the repeating check, cancelled in disposeComponent.
     */
    private ScheduledFuture timer;

    private final StudioProject studioProject;
    private final PluginApplicationConfigState appConfigState;

    /**
     * Cleared after the first projectImported call, whatever that call decided.
     */
    private boolean firstImport = true;


    public RunningProjectWatcher(Project project, MessageBus messageBus, StudioProject studioProject,
                                 PluginApplicationConfigState appConfigState) {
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

        // Starts without delay; with a fixed delay the next check begins one second after the
        // previous one ends, so slow connects never overlap.
        timer = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
                this::checkRunning, 0, 1, TimeUnit.SECONDS
        );
    }

    @Override
    public void disposeComponent() {
        if (timer != null) {
            // Passing false lets a check already in progress finish.
            timer.cancel(false);
        }
    }

    @Nullable
    public Boolean isRunning() {
        // Null means no check has completed yet, for example while the project is not initialized.
        return running;
    }

    private void checkRunning() {
        // Before initialization the check does nothing and the stored state is unchanged.
        if (!project.isInitialized()) {
            return;
        }

        boolean nowRunning = isNowRunning();

        // Publishes on the first result and on every flip, never on a repeat. Example: results
        // false, false, true publish false, then true.
        if (running == null || nowRunning != running) {
            running = nowRunning;

            // Delivery runs later on the UI thread, by which time the bus may have been disposed.
            ApplicationManager.getApplication().invokeLater(() -> {
                if (messageBus.isDisposed()) {
                    return;
                }

                messageBus.syncPublisher(RunningStateChangeListener.RUNNING_STATE_TOPIC)
                        .onRunningStateChanged(nowRunning);
            });
        }
    }

    public boolean isNowRunning() {
        // Non-numeric port text makes tryParse return null, and the application counts as not
        // running.
        Integer port = Ints.tryParse(studioProject.getTomcatPort());
        if (port == null) {
            log.debug("Invalid port format");
            return false;
        }

        // A successful connect means something is listening; the socket is closed at once by
        // try-with-resources, and any IOException, such as a refused connection, counts as not
        // running.
        try (Socket socket = new Socket(HOST, port)) {
            log.debug("Successfully connected to {}:{}", HOST, port);
            return true;
        } catch (IOException e) {
            log.debug("Could not connect to {}:{}: {}", HOST, port, e);
            return false;
        }
    }

    @Override
    public void projectImported() {
        if (firstImport && studioProject.isCubaProjectParsed()) {
            // warn only on the first import if the application port is already taken and the warning is enabled
            if (isNowRunning()
                    && appConfigState.warningIfPortInUse) {

                String port = studioProject.getTomcatPort();
                log.debug("Address {}:{} is in use when project is opened", HOST, port);

                CubaNotificationsManager.showNotification(
                        MainResourceBundle.message("RunningProjectWatcher.appPortIsOccupiedOnProjectStart.caption", HOST, port),
                        MainResourceBundle.message("RunningProjectWatcher.appPortIsOccupiedOnProjectStart"),
                        NotificationType.WARNING,
                        project, true);
            }
        }

        // Set whether or not a warning was shown, so later imports never warn.
        firstImport = false;
    }
}
