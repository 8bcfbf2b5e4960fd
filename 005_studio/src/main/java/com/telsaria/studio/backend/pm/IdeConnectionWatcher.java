/*
 * On a daemon Timer, polls every DELAY ms, starting DELAY ms after start(), whether a TCP
 * connection to localhost on the configured IDE port can be opened. It posts an
 * IdeConnectionStateChangeEvent on the first check and whenever the result flips, and stop()
 * cancels the timer.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.NewBackgroundThread;
import com.telsaria.studio.common.events.IdeConnectionStateChangeEvent;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class IdeConnectionWatcher {

    public static final String HOST = "localhost";
    public static final int DELAY = 3000;

    private EventEngine eventEngine;
    /**
     * Null until the first check, which is why that check always posts; only the single timer
     * thread updates it.
     */
    private Boolean connected;

    private int port;

    private Timer timer;

    public IdeConnectionWatcher(EventEngine eventEngine, Config config) {
        this.eventEngine = eventEngine;
        port = config.getIdePort();
    }

    @PostConstruct
    public void start() {
        timer = new Timer("IdeConnectionWatchTimer", true);

        timer.schedule(new TimerTask() {
            @NewBackgroundThread
            @Override
            public void run() {
                checkRunning();
            }
        }, DELAY, DELAY);
    }

    @PreDestroy
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void checkRunning() {
        boolean nowConnected = isNowConnected();
        if (connected == null || nowConnected != connected) {
            connected = nowConnected;
            eventEngine.post(new IdeConnectionStateChangeEvent(this, nowConnected));
        }
    }

    private boolean isNowConnected() {
        // Any IOException, such as a refused connection, counts as not connected; an opened socket
        // is closed at once.
        try (Socket socket = new Socket(HOST, port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
