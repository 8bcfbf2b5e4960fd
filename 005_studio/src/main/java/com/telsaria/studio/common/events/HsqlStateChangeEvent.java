/*
 * Reports a new running state with its source and has the AsyncEvent marker. Both values are fixed
 * at construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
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

    public boolean isRunning() {
        return running;
    }

    /**
     * Prints only the running flag; the source is left out.
     */
    @Override
    public String toString() {
        return "HsqlStateChangeEvent{" +
                "running=" + running +
                '}';
    }
}
