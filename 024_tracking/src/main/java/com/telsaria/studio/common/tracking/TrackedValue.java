/*
 * Pairs a value with its origin and a change tracker built from that value; submit runs change
 * detection and passes the wrapper to a committer only when the tracker reports changes.
 */
package com.telsaria.studio.common.tracking;

import com.telsaria.studio.backend.Committer;
import com.telsaria.studio.common.events.ChangeTracker;

public abstract class TrackedValue<T> {
    protected ChangeTracker changes;
    protected T object;
    protected Object source;

    public TrackedValue(T object, Object source) {
        this.object = object;
        this.source = source;
        this.changes = new ChangeTracker(object);
    }

    public T getObject() {
        return object;
    }

    public Object getSource() {
        return source;
    }

    public void resetChanges() {
        changes.detectChanges();
    }

    public ChangeTracker getChanges() {
        return changes;
    }

    /**
     * Reads the tracker without calling detectChanges, so it reflects the last detection run.
     */
    public boolean hasChanges() {
        return !changes.isUnchanged();
    }

    /**
     * Returns false without calling the committer when detection finds nothing; otherwise commits
     * and returns true.
     */
    public boolean submit(Committer committer) {
        resetChanges();
        if (changes.isUnchanged()) {
            return false;
        }
        committer.commit(this);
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
