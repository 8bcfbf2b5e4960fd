/*
 * Polls once a second whether anything accepts a TCP connection on localhost at the project's
 * Tomcat port. It posts a RunningStateChangeEvent whenever the result differs from the last one.
 * start launches the timer and stop unregisters from the event engine and cancels it. It also
 * listens for ProjectReadyEvent and warns when the port is already taken as the project opens.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.NewBackgroundThread;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ProjectReadyEvent;
import com.telsaria.studio.common.events.RunningStateChangeEvent;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether an application is running. Fires an event if running status has changed:
 * {@link RunningStateChangeEvent}. <br/>
 *
 * Basically it periodically tries to open a socket connection with the Project's Tomcat address.
 */
public class RunningProjectWatcher {

    public static final String HOST = "localhost";

    /**
     * Used both as the initial delay and as the period of the timer, in milliseconds.
     */
    public static final int DELAY = 1000;

    private Logger log = LoggerFactory.getLogger(getClass());

    private EventEngine eventEngine;

    private final Messages msg;

    /**
     * Null until the first check. It is volatile because the timer thread writes it while other
     * threads read it through isRunning.
     */
    private volatile Boolean running;

    private Timer timer;

    private final Project project;

    public RunningProjectWatcher(EventEngine eventEngine, Messages msg, Project project) {
        this.eventEngine = eventEngine;
        this.msg = msg;
        this.project = project;
        // Registration happens in the constructor, so events reach this instance even before start
        // runs.
        eventEngine.register(this);
    }

    @PostConstruct
    public void start(){
        // A daemon timer, so its thread does not keep the JVM alive.
        timer = new Timer("RunningProjectWatchTimer", true);
        timer.schedule(new TimerTask() {
            @Override
            @NewBackgroundThread
            public void run() {
                checkRunning();
            }
        }, DELAY, DELAY);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
        // The timer is null if start was never called.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Nullable
    public Boolean isRunning() {
        return running;
    }

    public void checkRunning() {
        boolean nowRunning = isNowRunning();
        // The first check always posts, because running is still null. Example: results false,
        // false, true post twice, once for the first false and once for true.
        if (running == null || nowRunning != running) {
            running = nowRunning;
            eventEngine.post(new RunningStateChangeEvent(this, nowRunning));
        }
    }

    public boolean isNowRunning() {
        // A port value that is not a number, such as "80a", parses to null and counts as not
        // running without any connection attempt.
        Integer tomcatPort = Ints.tryParse(project.getTomcatPort());
        if (tomcatPort == null) {
            return false;
        }
        // The socket is opened and closed at once. Any IOException, such as a refused connection,
        // counts as not running.
        try (Socket socket = new Socket(HOST, tomcatPort)) {
            log.trace("Succesfully connected to {}:{}", HOST, tomcatPort);
            return true;
        } catch (IOException e) {
            log.trace("Error connecting to {}:{}: {}", HOST, tomcatPort, e);
            return false;
        }
    }

    @Subscribe
    public void onProjectReady(ProjectReadyEvent event) {
        // Probes the port directly rather than trusting the cached running value, which may not be
        // set yet.
        if (isNowRunning()) {
            // The warning is shown only when the project's settings allow this notification.
            if (SettingsHelper.isShowPortInUseNotification(project)) {
                //show notification if address is in use when Project opened
                String tomcatPort = project.getTomcatPort();
                log.debug("Address {}:{} is in use when project is opened", HOST, tomcatPort);
                eventEngine.post(new NotificationEvent(
                        msg.format("RunningProjectWatcher.appPortIsOccupiedOnProjectStart.caption",
                                HOST, tomcatPort),
                        msg.get("RunningProjectWatcher.appPortIsOccupiedOnProjectStart"),
                        NotificationEvent.Type.WARNING));
            }
        }
    }


}
