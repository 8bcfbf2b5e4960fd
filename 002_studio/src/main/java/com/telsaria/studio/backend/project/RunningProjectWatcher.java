/*
 * Tracks whether anything is listening on the project's Tomcat port on localhost by opening a
 * socket there once per second from a daemon timer. The first check, and every later check whose
 * result differs from the last one, posts a RunningStateChangeEvent through the event engine. The
 * constructor registers with the engine, start schedules a RunningStateTask that calls
 * refreshRunningState, and stop unregisters and cancels the timer. When a ProjectReadyEvent
 * arrives and the port already answers, a warning notification is posted if the project's settings
 * allow it.
 */
package com.telsaria.studio.backend.project;

import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ProjectReadyEvent;
import com.telsaria.studio.common.events.RunningStateChangeEvent;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the project's Tomcat port on localhost and posts RunningStateChangeEvent only when the
 * open or closed state changes.
 */
public class RunningProjectWatcher {
    public static final String LOCALHOST = "localhost";
    public static final int POLL_PERIOD_MS = 1000;

    private Logger logger = LoggerFactory.getLogger(getClass());

    private EventEngine eventBus;
    private final Messages messages;
    /**
     * Stays null until the first poll completes. It is written on the timer thread and may be read
     * through getRunningState from other threads, which is why it is volatile.
     */
    private volatile Boolean runningState;
    private Timer timer;

    private final Project project;

    public RunningProjectWatcher(EventEngine eventBus, Messages messages, Project project) {
        this.eventBus = eventBus;
        this.messages = messages;
        this.project = project;
        // Registration is what lets onProjectOpened receive ProjectReadyEvent.
        eventBus.register(this);
    }

    @PostConstruct
    public void start() {
        // The timer thread is a daemon, so it does not keep the JVM alive. The first check runs
        // one period after start, and then every period after that.
        timer = new Timer("RunningProjectWatchTimer", true);
        timer.schedule(new RunningStateTask(this), POLL_PERIOD_MS, POLL_PERIOD_MS);
    }

    @PreDestroy
    public void stop() {
        eventBus.unregister(this);
        // The timer is null when start was never called.
        if (timer != null) {
            timer.cancel();
        }
    }

    public @Nullable
    Boolean getRunningState() {
        return runningState;
    }

    final void refreshRunningState() {
        boolean isPortOpen = isPortOpen();
        // The null test must come first: it makes the first poll always post, and it keeps the
        // unboxing comparison from failing. For example, polls returning false, false, true post
        // events on the first and third polls only.
        if (runningState == null || isPortOpen != runningState) {
            runningState = isPortOpen;
            eventBus.post(new RunningStateChangeEvent(this, isPortOpen));
        }
    }

    public boolean isPortOpen() {
        // A port string that is not a plain integer, such as "" or "80a", gives null and counts as
        // closed, with no connection attempted.
        Integer port = Ints.tryParse(project.getTomcatPort());
        if (port == null) {
            return false;
        }
        // The connection succeeds only if some process accepts on that port. Try-with-resources
        // closes the probe socket at once.
        try (Socket ignored = new Socket(LOCALHOST, port)) {
            logger.trace("Succesfully connected to {}:{}", LOCALHOST, port);
            return true;
        } catch (IOException e) {
            logger.trace("Error connecting to {}:{}: {}", LOCALHOST, port, e);
            return false;
        }
    }

    @Subscribe
    public void onProjectOpened(ProjectReadyEvent event) {
        // The port is probed directly instead of using the cached runningState, which may still be
        // null this early.
        if (isPortOpen() && SettingsHelper.isShowPortInUseNotification(project)) {
            String port = project.getTomcatPort();
            logger.debug( "Address {}:{} is in use when project is opened", LOCALHOST, port);
            eventBus.post(
                    new NotificationEvent(
                            messages.format("RunningProjectWatcher.appPortIsOccupiedOnProjectStart.caption", LOCALHOST, port),
                            messages.getMessage("RunningProjectWatcher.appPortIsOccupiedOnProjectStart"),
                            NotificationEvent.Type.WARNING));
        }
    }
}
