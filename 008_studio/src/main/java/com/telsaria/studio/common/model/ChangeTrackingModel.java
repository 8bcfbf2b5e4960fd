/*
 * Collects pending property changes of a model as key-to-change pairs and turns them into one
 * event posted on a project event bus. Subclasses call recordChange as values change and name the
 * event class. fireChanges then builds that event reflectively, empties the pending map and posts
 * the event, so each batch is posted once.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.common.Disposable;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public abstract class ChangeTrackingModel implements Disposable {
    /**
     * Holds one entry per key; recording the same key again replaces its earlier old/new pair.
     */
    protected Map<String, Change> changes = new HashMap<>();

    protected abstract Class<?> getChangeEventClass();

    protected void recordChange(String key, Object oldValue, Object newValue) {
        changes.put(key, new Change(oldValue, newValue));
    }

    public Map<String, Change> getChanges() {
        return new HashMap<>(changes);
    }

    public void discardChanges(String... keys) {
        if (keys.length == 0) {
            changes.clear();
        } else {
            for (String key : keys) {
                changes.remove(key);
            }
        }
    }

    public boolean fireChanges(ProjectEventBus events, Object sender) {
        if (!changes.isEmpty()) {
            Object event;
            try {
                // the event class is expected to declare a (model class, Object) constructor
                event = getChangeEventClass().getConstructor(getClass(), Object.class)
                    .newInstance(this, sender);
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            // The event is built before the map is emptied, so a failed construction throws while
            // the changes are still pending.
            discardChanges();
            events.post(event);
            return true;
        } else
            return false;
    }

    @Override
    public void dispose() {
    }
}
