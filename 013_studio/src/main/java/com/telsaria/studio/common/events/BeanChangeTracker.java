/*
 * Snapshots every readable bean property at construction and later compares the live values
 * against that snapshot. The constructor walks the properties found by java.beans introspection,
 * skips read methods annotated with MethodMarker, copies collections and maps, and unwraps
 * Provider values. recordChanges repeats the same walk and records a Change for each property that
 * differs. The snapshot is never refreshed, so each call of recordChanges compares against the
 * state at construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Change;
import com.telsaria.studio.common.model.Provider;
import com.telsaria.studio.common.model.annotations.MethodMarker;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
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

/**
 * Bean for tracking changes made in observable properties.
 *
 */
public class BeanChangeTracker {

    /**
     * Property name to its recorded Change. recordChanges only adds or overwrites entries and
     * never removes them, so a property that changed and was later set back stays listed.
     */
    protected Map<String, Change> changes = new HashMap<>();
    protected Map<String, Object> values = new HashMap<>();
    /**
     * Kept so that recordChanges walks the same property descriptors as the constructor, including
     * the class property that Introspector reports for getClass.
     */
    protected BeanInfo beanInfo;

    private Object bean;

    public BeanChangeTracker(Object bean) {
        this.bean = bean;
        try {
            beanInfo = Introspector.getBeanInfo(bean.getClass());
            for (PropertyDescriptor prop : beanInfo.getPropertyDescriptors()) {
                Method readMethod = prop.getReadMethod();
                if (readMethod != null && readMethod.getAnnotation(MethodMarker.class) == null) {
                    Object value = readMethod.invoke(bean);
                    // Collections and maps are copied into a fresh instance of the same class, or
                    // a plain list, set or map when it has no public constructor. Later edits to
                    // the bean's own collection then show up as a change instead of also altering
                    // the snapshot.
                    if (value instanceof Collection) {
                        Collection copy = (Collection) createEmptyCopy(bean, value);
                        copy.addAll(((Collection) value));
                        values.put(prop.getName(), copy);
                    } else if (value instanceof Map) {
                        Map copy = (Map) createEmptyCopy(bean, value);
                        copy.putAll(((Map) value));
                        values.put(prop.getName(), copy);
                    } else {
                        // A Provider is replaced by the value it supplies, so the snapshot and
                        // recordChanges compare supplied values rather than the holders.
                        if (value instanceof Provider) {
                            value = ((Provider) value).get();
                        }
                        values.put(prop.getName(), value);
                    }
                }
            }
        } catch (IntrospectionException | InvocationTargetException | IllegalAccessException | InstantiationException e1) {
            // Introspection and reflection failures, including an exception thrown by a getter,
            // are rethrown unchecked, so a bean with a throwing getter cannot be tracked.
            throw new RuntimeException(e1);
        }
    }

    /**
     * Tries a public constructor that takes the bean's exact runtime class first, then a public
     * no-arg one. If neither exists, as for an unmodifiable or empty collection, it gives a plain
     * list, set or map.
     */
    private Object createEmptyCopy(Object bean, Object value) throws IllegalAccessException, InstantiationException {
        try {
            try {
                return value.getClass().getConstructor(bean.getClass()).newInstance(bean);
            } catch (NoSuchMethodException e) {
                // ignore, try to create without parameters
            }
            return value.getClass().getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            // The Map test comes first, then Set; any other collection, such as a List or a Queue,
            // gets an ArrayList.
            return value instanceof Map ? new HashMap<>() : value instanceof Set ? new HashSet<>() : new ArrayList<>();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Live collections are not copied here, so the current value stored in a Change is the bean's
     * own collection. Example: a name that was "a" and is now "b" gives a Change from "a" to "b";
     * a name that was null and is now "" gives no Change.
     */
    public void recordChanges() {
        try {
            for (PropertyDescriptor prop : beanInfo.getPropertyDescriptors()) {
                final Method readMethod = prop.getReadMethod();
                if (readMethod != null && readMethod.getAnnotation(MethodMarker.class) == null) {
                    Object value = readMethod.invoke(bean);
                    if (value instanceof Provider) {
                        value = ((Provider) value).get();
                    }
                    final Object previousValue = values.get(prop.getName());
                    if (!valuesEqual(previousValue, value)) {
                        putChange(prop.getName(), previousValue, value);
                    }
                }
            }
        } catch (InvocationTargetException | IllegalAccessException e1) {
            throw new RuntimeException(e1);
        }
    }

    /**
     * An empty string and null count as equal in either order; a blank string such as " " still
     * differs from null.
     */
    private boolean valuesEqual(Object value1, Object value2) {
        if (Objects.equals(value1, value2))
            return true;
        if ((value1 instanceof String && ((String) value1).isEmpty() && value2 == null)
                || (value2 instanceof String && ((String) value2).isEmpty() && value1 == null))
            return true;
        return false;
    }

    public boolean hasNoChanges() {
        return changes.isEmpty();
    }

    public int changeCount() {
        return changes.size();
    }

    public boolean isChanged(String id) {
        return changes.containsKey(id);
    }

    protected void putChange(String id, Object prevValue, Object newValue) {
        changes.put(id, new Change(prevValue, newValue));
    }

    /**
     * Returns null when the property has no change, so without isChanged a change from null cannot
     * be told apart from no change.
     */
    public <T> T getPrevValue(String id) {
        final Change change = changes.get(id);
        //noinspection unchecked
        return change == null ? null : (T) change.getPrev();
    }

    public <T> T getCurrValue(String id) {
        final Change change = changes.get(id);
        //noinspection unchecked
        return change == null ? null : (T) change.getCurr();
    }

    /**
     * Reads the construction snapshot, never the live value, whether or not the property changed.
     */
    @Nullable
    public <T> T getValue(String id) {
        final Object value = values.get(id);
        //noinspection unchecked
        return value == null ? null : (T) value;
    }

    @Override
    public String toString() {
        // Lists only the names of changed properties, in HashMap order.
        return changes.keySet().toString();
    }

}
