/*
 * Immutable @Event carrying a sender and a running flag set once in the constructor; toString
 * prints only the flag, so the source never appears in its output.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.Event;

@Event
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
        return "RunningStateChangeEvent{" +
                "running=" + running +
                '}';
    }
}
