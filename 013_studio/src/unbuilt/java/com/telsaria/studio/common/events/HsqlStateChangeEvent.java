/*
 * Reports that a service started or stopped. It carries the source object and a running flag, both
 * fixed at construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.MarkerAnnotation;

/**
 * Represents a start/stop of the HSQLDB service.
 */
@MarkerAnnotation
public class HsqlStateChangeEvent {

    private Object source;
    private boolean running;

    public HsqlStateChangeEvent(Object source, boolean running) {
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
        // Prints only the running flag. The source is left out, so events from different sources
        // with the same state print alike.
        return "HsqlStateChangeEvent{" +
                "running=" + running +
                '}';
    }
}
