/*
 * Reports that the application started or stopped. It carries a source object and a running flag,
 * both assigned once in the constructor with no setters.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.MarkerAnnotation;

/**
 * Represents a start/stop of the application.
 */
@MarkerAnnotation
public class RunningStateChangeEvent {

    private Object source;
    private boolean running;

    public RunningStateChangeEvent(Object source, boolean running) {
        this.source = source;
        this.running = running;
    }

    public Object getSource() {
        return source;
    }

    public boolean getRunning() {
        return running;
    }

    @Override
    public String toString() {
        // The text shows only running, without the source, so events from different senders with
        // the same state print identically.
        return "RunningStateChangeEvent{" +
                "running=" + running +
                '}';
    }
}
