package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.EventEngine;

/**
 * Base for model events; changes are tracked against the object given at construction.
 */
public abstract class ModelChangeEvent<T> {

    protected Changes changes;
    protected T object;
    protected Object source;

    public ModelChangeEvent(T object, Object source) {
        this.object = object;
        this.source = source;
        // Created eagerly, so changes is never null for getChanges or hasChanges.
        this.changes = new Changes(object);
    }

    public T getObject() {
        return object;
    }

    public Object getSource() {
        return source;
    }

    public void collectChanges() {
        changes.collect();
    }

    public Changes getChanges() {
        return changes;
    }

    public boolean hasChanges() {
        return !changes.isEmpty();
    }

    /**
     * Collects changes for object, and if changes present, posts event to provided event engine
     *
     * @param eventEngine event engine
     * @return true if event is posted (object changed), false otherwise
     */
    public boolean postIfChanged(EventEngine eventEngine) {
        // Collect before the check; without it the emptiness test sees no freshly gathered
        // changes.
        collectChanges();
        if (changes.isEmpty()) {
            return false;
        }
        // Posts this same instance, including any subclass fields.
        eventEngine.post(this);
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
