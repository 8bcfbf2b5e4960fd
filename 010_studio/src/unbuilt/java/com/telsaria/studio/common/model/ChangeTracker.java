/*
 * Collects changes keyed by property name and turns them into one event posted to an EventHub. The
 * event is built by reflection from an event class that the subclass supplies.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.common.ChangeAware;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public abstract class ChangeTracker implements ChangeAware {

    protected Map<String, ChangeRecord> changes = new HashMap<>();

    protected abstract Class<?> getChangeEventClass();

    protected void recordChange(String property, Object oldValue, Object newValue) {
        // A second change to the same property replaces the first record, including its earlier
        // old value.
        changes.put(property, new ChangeRecord(oldValue, newValue));
    }

    public Map<String, ChangeRecord> getChanges() {
        // Returns a copy of the map, so callers cannot alter the tracked changes through it.
        return new HashMap<>(changes);
    }

    public void clearChanges(String... keys) {
        if (keys.length == 0) {
            changes.clear();
        } else {
            for (String key : keys) {
                changes.remove(key);
            }
        }
    }

    public boolean fireChangeEvent(EventHub eventHub, Object source) {
        if (!changes.isEmpty()) {
            Object event;
            try {
                // The event class needs a public constructor that takes exactly this object's
                // runtime class and Object. If that constructor is missing or fails, the error
                // becomes a RuntimeException and the changes are kept. Changes are cleared only
                // after the event is built and before it is posted.
                event = getChangeEventClass().getConstructor(getClass(), Object.class).newInstance(this, source);
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            clearChanges();
            eventHub.post(event);
            return true;
        }
        return false;
    }

    @Override
    public void onChange() {
    }
}
