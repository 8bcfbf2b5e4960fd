/*
 * Records which bean properties of an object changed between construction and a later collect
 * call. The constructor snapshots each readable property whose getter lacks @IgnoreChanges. It
 * copies collections, maps and Copyable values, so later mutation of the live object leaves the
 * snapshot intact. collect re-reads the same getters and stores a Change for each property that
 * differs. The query methods read those changes, except getInitialValue, which reads the snapshot.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Change;
import com.telsaria.studio.common.model.Copyable;
import com.telsaria.studio.common.model.common.IgnoreChanges;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

public class Changes {
    /**
     * Keyed by property name. Entries are added or replaced but never removed, so a property
     * recorded by one collect stays changed even after it returns to its initial value.
     */
    protected Map<String, Change> changes = new HashMap<>();
    protected Map<String, Object> inititialValues = new HashMap<>();

    protected BeanInfo beanInfo;
    private Object object;

    public Changes(Object object) {
        this.object = object;

        try {
            // Introspector also reports getClass as the property "class". It is snapshotted like
            // the others, but it compares equal on every collect.
            beanInfo = Introspector.getBeanInfo(object.getClass());

            for (PropertyDescriptor propertyDescr : beanInfo.getPropertyDescriptors()) {
                Method readMethod = propertyDescr.getReadMethod();
                if (readMethod != null && readMethod.getAnnotation(IgnoreChanges.class) == null) {
                    Object value = readMethod.invoke(object);
                    if (value instanceof Collection) {
                        // The copy is shallow: it holds the same element objects, so only
                        // membership changes show up in the comparison.
                        Collection copy = (Collection) instantiate(object, value);
                        copy.addAll((Collection) value);
                        value = copy;
                    }
                    else if (value instanceof Map) {
                        Map copy = (Map) instantiate(object, value);
                        copy.putAll((Map) value);
                        value = copy;
                    }
                    else if (value instanceof Copyable) {
                        value = ((Copyable) value).copy();
                    }

                    inititialValues.put(propertyDescr.getName(), value);
                }
            }

        } catch (IntrospectionException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    // try to instantiate collection or map
    private Object instantiate(Object object, Object value) throws InstantiationException, IllegalAccessException {
        try {
            try {
                Constructor constructor = value.getClass().getConstructor(object.getClass());
                return constructor.newInstance(object);
            } catch (NoSuchMethodException e) {
                try {
                    Constructor constructor = value.getClass().getConstructor();
                    return constructor.newInstance();
                } catch (NoSuchMethodException e1) {
                    // No public constructor, as for an unmodifiable or empty collection.
                    return value instanceof Map ? new HashMap<>() : value instanceof Set ? new HashSet<>() : new ArrayList<>();
                }
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares against the constructor snapshot, not against the previous collect, so prev in
     * every recorded Change is the initial value.
     */
    public void collect() {
        try {
            for (PropertyDescriptor propertyDescr : beanInfo.getPropertyDescriptors()) {
                Method readMethod = propertyDescr.getReadMethod();
                if (readMethod != null && readMethod.getAnnotation(IgnoreChanges.class) == null) {
                    Object curr = readMethod.invoke(object);
                    Object prev = inititialValues.get(propertyDescr.getName());
                    if (!equalProperties(prev, curr)) {
                        propertyChanged(propertyDescr.getName(), prev, curr);
                    }
                }
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Besides Objects.equals, an empty string and null count as equal in either order, so going
     * from null to "" or back is no change.
     */
    private boolean equalProperties(Object prev, Object curr) {
        if (Objects.equals(prev, curr)) {
            return true;
        }

        if ((prev instanceof String && ((String) prev).isEmpty() && curr == null)
                || (curr instanceof String && ((String) curr).isEmpty() && prev == null)) {
            return true;
        }

        return false;
    }


    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public int size() {
        return changes.size();
    }

    public boolean isChanged(String name) {
        return changes.containsKey(name);
    }

    protected void propertyChanged(String name, Object prev, Object curr) {
        changes.put(name, new Change(prev, curr));
    }

    /**
     * Returns null for a property with no recorded change. The cast is unchecked, so a wrong T
     * fails with ClassCastException where the caller assigns the result.
     */
    public <T> T getPrev(String name) {
        Change change = changes.get(name);
        return change == null ? null : (T) change.getPrev();
    }

    public <T> T getCurr(String name) {
        Change change = changes.get(name);
        return change == null ? null : (T) change.getCurr();
    }

    /**
     * Reads the snapshot, so it also works for unchanged properties. It returns null for untracked
     * properties and for initial values that were null.
     */
    @Nullable
    public <T> T getInitialValue(String name) {
        Object value = inititialValues.get(name);
        return value == null ? null : (T) value;
    }

    @Override
    public String toString() {
        return changes.keySet().toString();
    }
}
