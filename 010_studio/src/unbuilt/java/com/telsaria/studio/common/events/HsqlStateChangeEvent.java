/*
 * EventAnnotation-marked event reporting a running flag for a source object, both fixed at
 * construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.EventAnnotation;

@EventAnnotation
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
        // Prints only the flag, for example HsqlStateChangeEvent{running=true}; the source is left
        // out.
        return "HsqlStateChangeEvent{" +
                "running=" + running +
                '}';
    }
}
