package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.EventHub;

/**
 * Abstraction representing an object that is expected to be processed and
 * which changes should be tracked.
 *
 * @param <T> Arbitrary model object
 */
public abstract class TrackedModel<T> {

    /**
     * Built once in the constructor and bound to the object given there; reassigning object later
     * does not rebind the tracker.
     */
    protected BeanChangeTracker changes;
    protected T object;
    protected Object source;

    public TrackedModel(T object, Object source) {
        this.object = object;
        this.source = source;
        changes = new BeanChangeTracker(object);
    }

    public T getObject() {
        return object;
    }

    public Object getSource() {
        return source;
    }

    public void reset() {
        changes.recordChanges();
    }

    public BeanChangeTracker getChanges() {
        return changes;
    }

    /**
     * Reflects the state as of the last reset(); it records nothing itself.
     */
    public boolean hasChanges() {
        return !this.changes.hasNoChanges();
    }

    /**
     * Records the current changes and posts this event to the hub only if
     * something has changed.
     */
    public boolean dispatchTo(EventHub hub) {
        // Must run before the check below, otherwise the check would see the previously recorded
        // state. Returns true only when the event was posted.
        reset();
        if (changes.hasNoChanges()) {
            return false;
        }

        hub.post(this);
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "object=" + object +
                ", changes=" + changes +
                ", source=" + source +
                '}';
    }
}
