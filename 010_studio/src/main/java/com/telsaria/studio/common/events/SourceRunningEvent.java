/*
 * Immutable event reporting whether a source object is running; both the source and the flag are
 * fixed at construction.
 */
package com.telsaria.studio.common.events;

public class SourceRunningEvent {

    private Object source;

    private boolean running;

    public SourceRunningEvent(Object source, boolean running) {
        this.source = source;
        this.running = running;
    }

    public Object getSource() {
        return source;
    }

    public boolean getRunning() {
        return running;
    }
}
