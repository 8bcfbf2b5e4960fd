/*
 * Records which annotated bean properties of one object changed between construction and a later
 * collect call. The constructor snapshots each property whose getter carries @ListenChanges,
 * copying collections and maps into new instances; collect compares current getter values with
 * that snapshot and stores a Change for each differing property, which the query methods then
 * read.
 */
package com.telsaria.studio.backend.events;

import com.telsaria.studio.backend.model.Change;
import com.telsaria.studio.backend.model.ListenChanges;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Collect changes in the specified object marked with @ListenChanges annotation
 */
public class Changes {

    /**
     * Keyed by property name; collect adds or overwrites entries but never removes them, so a
     * property that changed and later went back to its start value stays recorded.
     */
    protected Map<String, Change> changes = new HashMap<>();
    /**
     * Snapshot taken once in the constructor; each collect compares against it, not against the
     * previous collect.
     */
    protected Map<String, Object> inititialValues = new HashMap<>();
    protected BeanInfo beanInfo;

    private Object object;

    public Changes(Object object) {
        this.object = object;

        try {
            //fill initial values map
            beanInfo = Introspector.getBeanInfo(object.getClass());
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                Method readMethod = pd.getReadMethod();
                if (readMethod != null && readMethod.getAnnotation(ListenChanges.class) != null) {
                    Object invoke = readMethod.invoke(object);
                    // Collections and maps are copied so later edits to the live object do not
                    // alter the snapshot; the copy is shallow, so the elements themselves are
                    // shared.
                    if (invoke instanceof Collection) {
                        Collection clone = (Collection<?>) instantiate(object, invoke);
                        clone.addAll((Collection) invoke);
                        invoke = clone;
                    } else if (invoke instanceof Map) {
                        Map clone = (Map<?, ?>) instantiate(object, invoke);
                        clone.putAll((Map) invoke);
                        invoke = clone;
                    }
                    inititialValues.put(pd.getName(), invoke);
                }
            }
        } catch (IntrospectionException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
            throw new RuntimeException("Exception when creating Changes object", e);
        }
    }

    /**
     * Creates an empty instance of obj's class, first through a public constructor taking exactly
     * parentObj's class, then through a public no-argument constructor; if neither exists, or the
     * constructor throws, a RuntimeException is thrown.
     */
    private Object instantiate(Object parentObj, Object obj) throws IllegalAccessException, InstantiationException {
        try {
            try {
                Constructor<?> con = obj.getClass().getConstructor(parentObj.getClass());
                return con.newInstance(parentObj);
            } catch (NoSuchMethodException e) {
                try {
                    Constructor<?> con = obj.getClass().getConstructor();
                    return con.newInstance();
                } catch (NoSuchMethodException es) {
                    throw new RuntimeException(es);
                }
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects changes for properties marked with @ListenChanges.
     */
    public void collect() {
        Object inititialValue, currentValue;
        try {
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                Method readMethod = pd.getReadMethod();
                if (readMethod != null && readMethod.getAnnotation(ListenChanges.class) != null) {
                    currentValue = readMethod.invoke(object);
                    inititialValue = inititialValues.get(pd.getName());
                    if (!equalProperties(inititialValue, currentValue)) {
                        propertyChanged(pd.getName(), inititialValue, currentValue);
                    }
                }
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true if property values are equal.
     * Null values considered equal to empty values (empty strings).
     */
    private boolean equalProperties(Object inititialValue, Object currentValue) {
        if (Objects.equals(inititialValue, currentValue)) {
            return true;
        }
        // Example: "" then null, or null then "", counts as unchanged, while " " then null counts
        // as changed.
        if (inititialValue instanceof String && ((String) inititialValue).isEmpty() && currentValue == null) {
            return true;
        }
        if (currentValue instanceof String && ((String) currentValue).isEmpty() && inititialValue == null) {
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

    public boolean isChanged(String propertyName) {
        return changes.containsKey(propertyName);
    }

    protected void propertyChanged(String propertyName, Object prev, Object curr) {
        changes.put(propertyName, new Change(prev, curr));
    }

    /**
     * Unchecked cast to the caller's type; returns null both for an unchanged property and for one
     * whose previous value was null.
     */
    public <T> T getPrev(String propertyName) {
        Change change = changes.get(propertyName);
        return change == null ? null : (T) change.getPrev();
    }

    /**
     * Same as getPrev, but gives the value read during collect.
     */
    public <T> T getCurr(String propertyName) {
        Change change = changes.get(propertyName);
        return change == null ? null : (T) change.getCurr();
    }

    /**
     * Returns the snapshot value, which for collections and maps is the copy rather than the live
     * object; it is available even if the property never changed.
     */
    @Nullable
    public <T> T getInitialValue(String propertyName) {
        Object o = this.inititialValues.get(propertyName);
        return o == null ? null : (T) o;
    }

    @Override
    public String toString() {
        // Prints only the names of the changed properties.
        return changes.keySet().toString();
    }
}
