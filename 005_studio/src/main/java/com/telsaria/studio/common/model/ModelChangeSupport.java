/*
 * Base for model objects that record property changes and announce them through an event engine.
 * Subclasses call changed for each modified property; postChangeEvent then builds one event of the
 * subclass's chosen class by reflection, clears the recorded changes and posts the event. Changes
 * recorded after posting start a new batch.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.Disposable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public abstract class ModelChangeSupport implements Disposable {

    /**
     * Keyed by property name, so a later change replaces an earlier one: changed("name", "a", "b")
     * then changed("name", "b", "c") leaves one entry built from "b" and "c".
     */
    protected Map<String, Change> changes = new HashMap<>();

    protected abstract Class<?> getChangeEventClass();

    protected void changed(String property, Object prevValue, Object currValue) {
        changes.put(property, new Change(prevValue, currValue));
    }

    /**
     * Returns a new map, so callers cannot add or remove recorded changes through it; the Change
     * objects themselves are the same ones.
     */
    public Map<String, Change> getChanges() {
        return new HashMap<>(changes);
    }

    /**
     * With no arguments every change is cleared; otherwise only the named properties are, and
     * names not present are ignored.
     */
    public void resetChanges(String... properties) {
        if (properties.length == 0) {
            changes.clear();
        } else {
            for (String property : properties) {
                changes.remove(property);
            }
        }
    }

    /**
     * getConstructor matches parameter types exactly, so the event class needs a public
     * constructor whose first parameter is the concrete runtime class of this model, not a
     * superclass, followed by Object. Changes are cleared before posting, so handlers that call
     * getChanges on this model see an empty map and must take what they need from the event. If
     * construction fails the changes are kept and a RuntimeException is thrown; with no changes
     * nothing is posted and false is returned.
     */
    public boolean postChangeEvent(EventEngine eventEngine, Object source) {
        if (!changes.isEmpty()) {
            Object event;
            try {
                Constructor<?> constructor = getChangeEventClass().getConstructor(getClass(), Object.class);
                event = constructor.newInstance(this, source);
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            resetChanges();
            eventEngine.post(event);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void dispose() {
    }
}
