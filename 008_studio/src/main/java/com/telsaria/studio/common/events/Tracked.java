/*
 * Base for events that wrap a model object and report how it changed. Construction snapshots the
 * object's properties in a ChangeSet. The object is then edited, and saveTo compares it with that
 * snapshot and posts this event to the bus only if something differs.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.ProjectEventBus;

abstract public class Tracked<T> {

    protected ChangeSet changes;

    protected T object;

    protected Object source;

    public Tracked(T object, Object source) {
        this.object = object;
        this.source = source;
        this.changes = new ChangeSet(object);
    }

    public T getObject() {
        return object;
    }

    public Object getSource() {
        return source;
    }

    public void resetChanges() {
        changes.recordChanges();
    }

    public ChangeSet getChanges() {
        return changes;
    }

    public boolean isUnchanged() {
        return !changes.hasNoChanges();
    }

    /**
     * Calls resetChanges, which records differences rather than clearing them, then posts only
     * when at least one difference exists. Called right after construction, it returns false.
     */
    public boolean saveTo(ProjectEventBus bus) {
        resetChanges();
        if (changes.hasNoChanges())
            return false;

        bus.post(this);

        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' +
                "object=" + object +
                ", changes=" + changes +
                ", source=" + source +
                '}';
    }
}
