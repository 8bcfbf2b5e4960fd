/*
 * Immutable pair of a sender object and a running flag, both set once in the constructor.
 */
package com.telsaria.studio.common.events;

public class SourcedStateEvent {

    private Object source;

    private boolean running;

    public SourcedStateEvent(Object source, boolean running) {
        this.source = source;
        this.running = running;
    }

    public Object getSource() {
        return source;
    }

    public boolean isRunning() {
        return running;
    }
}
