/*
 * Tells whether the project's configured port on localhost accepts TCP connections. start() puts a
 * PollTask on a daemon timer that fires every second after a one-second delay. check() connects to
 * the port and stores the result in a volatile field that other threads read through getRunning().
 * It posts a RunningStateChangeEvent on the first result and on every change. On the first check
 * only, it also posts a warning if the port is already taken.
 */
package com.telsaria.studio.backend.project;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.events.LogLevel;
import com.telsaria.studio.common.events.LogMessage;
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
 * Periodically checks if the project's Tomcat port accepts connections, indicating that the project is running.
 */
public class RunningProjectWatcher {

    public static final String LOCALHOST = "localhost";
    /**
     * Used both as the initial delay and as the period of the timer.
     */
    public static final int POLL_INTERVAL_MS = 1000;

    private Logger logger = LoggerFactory.getLogger(getClass());

    private EventHub eventBus;
    private final LocalizationManager messages;

    /**
     * Null until the first check, so a null from getRunning means the state is still unknown.
     */
    private volatile Boolean running;

    private Timer timer;
    /**
     * Read and written only inside check(), which is why it need not be volatile.
     */
    private boolean firstCheck = true;

    private final Project project;

    public RunningProjectWatcher(EventHub eventBus,
                                 LocalizationManager messages,
                                 Project project) {
        this.eventBus = eventBus;
        this.messages = messages;
        this.project = project;
    }

    @PostConstruct
    public void start() {
        // A daemon timer thread does not keep the JVM alive after other threads end.
        timer = new Timer("RunningProjectWatchTimer", true);
        timer.schedule(new PollTask(this), POLL_INTERVAL_MS, POLL_INTERVAL_MS);
    }

    @PreDestroy
    public void stop() {
        // The guard covers stop() being called when start() never ran.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Nullable
    public Boolean getRunning() {
        return running;
    }

    /**
     * The first call always posts an event because running is still null. For example, port
     * closed, then open, then open posts false, then true, then nothing.
     */
    final void check() {
        boolean currentValue = isPortOpen();
        if (running == null || currentValue != running) {
            running = currentValue;
            eventBus.post(new RunningStateChangeEvent(this, currentValue));
        }

        if (firstCheck) {
            // Unboxing is safe here because the block above has already set running.
            if (running) {
                String port = project.getTomcatPort();
                logger.debug("Address {}:{} is in use when project is opened", LOCALHOST, port);

                eventBus.post(new LogMessage(
                        messages.getFormattedMessage(
                                "RunningProjectWatcher.appPortIsOccupiedOnProjectStart.caption",
                                port),
                        messages.getFormattedMessage(
                                "RunningProjectWatcher.appPortIsOccupiedOnProjectStart",
                                port),
                        LogLevel.WARNING));
            }
            // Cleared whatever the result, so the occupied-port warning can appear at most once
            // per watcher.
            firstCheck = false;
        }
    }

    private boolean isPortOpen() {
        // A port value that is not a plain integer, such as "" or "80a", counts as not running,
        // and no connection is tried.
        final Integer port = Ints.tryParse(project.getTomcatPort());
        if (port == null) {
            return false;
        }

        // The Socket constructor connects at once; the socket is closed right away by
        // try-with-resources, so the check leaves no connection open.
        try (Socket socket = new Socket(LOCALHOST, port)) {
            logger.trace("Succesfully connected to {}:{}", LOCALHOST, port);
            return true;
        } catch (IOException ex) {
            logger.trace("Error connecting to {}:{}: {}", LOCALHOST, port, ex);
            return false;
        }
    }
}
