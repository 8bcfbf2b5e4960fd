/*
 * Event carrying a source object and a running flag, both set only in the constructor and never
 * changed, and marked with the AsyncEvent annotation.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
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

    public boolean isRunning() {
        return running;
    }

    @Override
    public String toString() {
        // The text shows only the running flag and leaves the source out.
        return "RunningStateChangeEvent{" +
                "running=" + running +
                '}';
    }
}
