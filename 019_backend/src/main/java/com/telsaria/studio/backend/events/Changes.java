package com.telsaria.studio.backend.events;

import com.telsaria.studio.backend.model.Change;
import com.telsaria.studio.backend.model.ListenChanges;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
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

    protected Map<String, Change> changes = new HashMap<>();
    protected Map<String, Object> inititialValues = new HashMap<>();
    protected BeanInfo beanInfo;

    private Object object;

    @SuppressWarnings("unchecked")
    public Changes(Object object) {
        this.object = object;
        try {
            beanInfo = Introspector.getBeanInfo(object.getClass());
            //First collect initial values
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                Method readMethod = pd.getReadMethod();
                if (readMethod != null) {
                    Annotation annotation = readMethod.getAnnotation(ListenChanges.class);
                    if (annotation != null) {
                        Object value = readMethod.invoke(object);
                        // Collections and maps are copied into a new instance of their own class,
                        // or a plain list, set or map when it has no public constructor. Keeping
                        // the live reference would compare the object with itself and hide
                        // in-place mutations.
                        if (value instanceof Collection) {
                            Collection newVal = (Collection) instantiate(object, value);
                            newVal.addAll((Collection) value);
                            value = newVal;
                        } else if (value instanceof Map) {
                            Map newVal = (Map) instantiate(object, value);
                            newVal.putAll((Map) value);
                            value = newVal;
                        }
                        inititialValues.put(pd.getName(), value);
                    }
                }
            }
        } catch (IntrospectionException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
            // Checked reflection failures are rethrown unchecked, so construction either snapshots
            // every listened property or fails.
            throw new RuntimeException("Exception when creating Changes object", e);
        }
    }

    /**
     * Tries a public constructor taking the owner's class first, then a public no-arg one. If
     * neither exists, as for an unmodifiable or empty collection, a plain list, set or map is made.
     */
    private Object instantiate(Object object, Object value) throws IllegalAccessException, InstantiationException {
        try {
            try {
                return value.getClass().getConstructor(object.getClass()).newInstance(object);
            } catch (NoSuchMethodException e) {
                try {
                    return value.getClass().getConstructor().newInstance();
                } catch (NoSuchMethodException e1) {
                    return value instanceof Map ? new HashMap<>() : value instanceof Set ? new HashSet<>() : new ArrayList<>();
                }
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares against the construction-time snapshot. Entries are only added or overwritten,
     * never removed, even if a value later returns to its initial state.
     */
    public void collect() {
        try {
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                Method readMethod = pd.getReadMethod();
                if (readMethod != null) {
                    Annotation annotation = readMethod.getAnnotation(ListenChanges.class);
                    if (annotation != null) {
                        Object curr = readMethod.invoke(object);
                        Object prev = inititialValues.get(pd.getName());
                        // A 'null' value and an 'empty string' are considered to be equal
                        if (!equalProperties(prev, curr)) {
                            propertyChanged(pd.getName(), prev, curr);
                        }
                    }
                }
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null and the empty string count as equal in either order. Otherwise Objects.equals applies,
     * so copied collections compare by content.
     */
    private boolean equalProperties(Object prev, Object curr) {
        return Objects.equals(prev, curr)
                || prev instanceof String && ((String) prev).isEmpty() && curr == null
                || curr instanceof String && ((String) curr).isEmpty() && prev == null;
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

    /**
     * Called when some property changed, for internal use only
     */
    protected void propertyChanged(String property, Object prev, Object curr) {
        changes.put(property, new Change(prev, curr));
    }

    /**
     * Also returns null when the property is unchanged. Use isChanged to tell this apart from a
     * previous value of null.
     */
    public <T> T getPrev(String propertyName) {
        Change change = changes.get(propertyName);
        return change == null ? null : change.getPrev();
    }

    public <T> T getCurr(String propertyName) {
        Change change = changes.get(propertyName);
        return change == null ? null : change.getCurr();
    }

    /**
     * Returns initial value of property.
     *
     * @param propertyName - name of property
     * @param <T> - type of the value
     * @return initial value of property
     */
    @Nullable
    public <T> T getInitialValue(String propertyName){
        // Null for unknown names and for properties without ListenChanges. For collections and
        // maps it is the copy taken at construction.
        Object o = inititialValues.get(propertyName);
        return o == null ? null : (T) o;
    }

    @Override
    public String toString() {
        return changes.keySet().toString();
    }

}
