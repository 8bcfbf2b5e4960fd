/*
 * Collects pending property changes, keyed by property name, and turns them into one event posted
 * on an EventHub. Subclasses call recordChange as properties change and supply the event class.
 * notifyChange builds and posts the event only when something is pending; getChanges hands out a
 * copy of the map.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.common.StatusListener;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public abstract class ChangeTracker implements StatusListener {
    protected Map<String, Change> changes = new HashMap<>();

    protected abstract Class<?> getChangeEventClass();

    /**
     * A second change to the same name replaces the first entry, so only the latest old/new pair
     * is kept.
     */
    protected void recordChange(String name, Object oldValue, Object newValue) {
        changes.put(name, new Change(oldValue, newValue));
    }

    public Map<String, Change> getChanges() {
        return new HashMap<>(changes);
    }

    public void clearChanges(String... propertyNames) {
        if (propertyNames.length == 0) {
            changes.clear();
        } else {
            for (String propertyName : propertyNames) {
                changes.remove(propertyName);
            }
        }
    }

    /**
     * The event class needs a public constructor taking exactly this object's runtime class and
     * Object. If reflection fails, the RuntimeException is thrown before clearing, so the changes
     * stay recorded. On success they are cleared before the event is posted.
     */
    public boolean notifyChange(EventHub bus, Object target) {
        if (!changes.isEmpty()) {
            Object event;
            try {
                event = getChangeEventClass().getConstructor(this.getClass(), Object.class)
                        .newInstance(this, target);
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            clearChanges();
            bus.post(event);
            return true;
        }
        return false;
    }

    @Override
    public void onDone() {
    }
}
