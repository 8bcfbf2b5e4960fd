/*
 * Base for events about one model object: the tracker snapshots the object's properties while the
 * event is built, so create the event before editing the object and publish it afterwards.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.EventHub;

public abstract class ChangeTrackingEvent<T> {

    protected ChangeTracker tracker;

    protected T object;

    protected Object source;

    public ChangeTrackingEvent(T object, Object source) {
        this.object = object;
        this.source = source;
        tracker = new ChangeTracker(object);
    }

    public T getObject() {
        return object;
    }

    public Object getSource() {
        return source;
    }

    public void detectChanges() {
        tracker.detectChanges();
    }

    public ChangeTracker getTracker() {
        return tracker;
    }

    public boolean hasChanges() {
        return !tracker.isUnchanged();
    }

    /**
     * Detects changes, then posts this event only if at least one property differs; it returns
     * false and posts nothing when nothing changed.
     */
    public boolean publish(EventHub eventBus) {
        detectChanges();
        if (tracker.isUnchanged()) {
            return false;
        }
        eventBus.post(this);
        return true;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{" +
                "object=" + object +
                ", changes=" + tracker +
                ", source=" + source +
                '}';
    }
}
