/*
 * Polls a localhost TCP port, read from Config at construction, and posts an
 * IdeConnectionStateEvent on the EventEngine whenever reachability changes. startWatching creates
 * a daemon Timer that runs ConnectionCheckTask every POLL_INTERVAL_MILLIS, the first time after
 * one interval, and stopWatching cancels it. Each check opens and closes a socket, compares the
 * outcome with the last known state and posts only when they differ.
 */
package com.telsaria.studio.backend.project;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.events.IdeConnectionStateEvent;

public class IdeConnectionWatcher {
    public static final String HOST = "localhost";
    public static final int POLL_INTERVAL_MILLIS = 3000;

    private EventEngine eventBus;
    /**
     * Null until the first check, so that first check always posts an event.
     */
    private Boolean connected;
    private int port;

    private Timer timer;

    public IdeConnectionWatcher(EventEngine eventBus, Config settings) {
        this.eventBus = eventBus;
        this.port = settings.getIdePort();
    }

    @PostConstruct
    public void startWatching() {
        timer = new Timer("IdeConnectionWatchTimer", true);
        timer.schedule(new ConnectionCheckTask(this), POLL_INTERVAL_MILLIS, POLL_INTERVAL_MILLIS);
    }

    @PreDestroy
    public void stopWatching() {
        if (timer != null) {
            timer.cancel();
        }
    }

    final void checkConnection() {
        boolean portOpen = isPortOpen();
        if (connected == null || portOpen != connected) {
            connected = portOpen;
            eventBus.post(new IdeConnectionStateEvent(this, portOpen));
        }
    }

    private boolean isPortOpen() {
        try (Socket socket = new Socket(HOST, port)) {
            return true;
        } catch (IOException e) {
            // port is not open
        }
        return false;
    }
}
