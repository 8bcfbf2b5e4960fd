/*
 * Watches whether anything accepts TCP connections on localhost at the configured IDE port. start
 * schedules a check every three seconds, the first after three, on a daemon timer thread. Each
 * check opens and closes a socket and posts IdeConnectionStateChangeEvent on the first check and
 * whenever the result flips. stop cancels the timer.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.events.IdeConnectionStateChangeEvent;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class IdeConnectionWatcher {

    public static final String LOCALHOST = "localhost";
    public static final int IDE_PORT = 3000;

    private EventHub eventPublisher;

    /**
     * Null until the first check, which therefore always posts an event.
     */
    private Boolean connected;

    private int port;

    private Timer timer;

    public IdeConnectionWatcher(EventHub eventPublisher, StudioConfig config) {
        this.eventPublisher = eventPublisher;

        port = config.getIdePort();
    }

    @PostConstruct
    public void start() {
        timer = new Timer("IdeConnectionWatchTimer", true);
        timer.schedule(new ConnectionCheckTask(this), 3000, 3000);
    }

    @PreDestroy
    public void stop() {
        if (timer != null)
            timer.cancel();
    }

    final void checkConnection() {
        boolean currentValue = isPortOpen();

        if (connected == null || currentValue != connected) {
            connected = currentValue;

            eventPublisher.post(new IdeConnectionStateChangeEvent(this, currentValue));
        }
    }

    private boolean isPortOpen() {
        // Any IOException, such as a refused connection, counts as closed; the socket is closed
        // immediately.
        try (Socket s = new Socket(LOCALHOST, port)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
