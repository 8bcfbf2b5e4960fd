/*
 * Reads every readable bean property by reflection when built, keeps a copy of each value as a
 * snapshot, and later compares the live values against it to collect per-property Change records.
 * The constructor fills snapshot once, and detectChanges compares against that same snapshot on
 * every call. No method in this class clears changes, so a second call still reports differences
 * from construction time. Read methods carrying MethodAnnotation are skipped in both passes, and
 * callers query the results by property name.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Change;
import com.telsaria.studio.common.model.Copyable;
import com.telsaria.studio.common.model.b.MethodAnnotation;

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

public class ChangeTracker {

    /**
     * Maps property name to its recorded Change; a later detectChanges overwrites the entry for
     * the same name.
     */
    protected Map<String, Change> changes = new HashMap<>();
    /**
     * Maps property name to the value copied at construction; it is never updated afterwards.
     */
    protected Map<String, Object> snapshot = new HashMap<>();

    /**
     * Kept so detectChanges walks the same property descriptors the constructor used.
     */
    protected BeanInfo beanInfo;

    private Object bean;

    /**
     * A null bean fails at getClass. Collections and maps are shallow-copied into a new instance
     * of their own class (a plain list, set or map when it has no public constructor), and
     * Copyable values through copy(), so in-place edits show up. Any other value is kept by
     * reference, so edits made inside it compare equal.
     */
    public ChangeTracker(Object bean) {
        this.bean = bean;
        try {
            // Introspection without a stop class also lists the class property from getClass; its
            // value never changes, so it never records a change.
            beanInfo = Introspector.getBeanInfo(bean.getClass());
            for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
                Method method = propertyDescriptor.getReadMethod();
                if (method != null && method.getAnnotation(MethodAnnotation.class) == null) {
                    Object initValue = method.invoke(bean);
                    if (initValue instanceof Collection) {
                        // Inside this branch the local snapshot hides the field; the put below is
                        // outside the branch and writes to the field.
                        Collection snapshot = (Collection) createCopy(bean, initValue);
                        //noinspection unchecked
                        snapshot.addAll((Collection) initValue);
                        initValue = snapshot;
                    } else if (initValue instanceof Map) {
                        Map<String, Object> map = (Map) createCopy(bean, initValue);
                        //noinspection unchecked
                        map.putAll((Map) initValue);
                        initValue = map;
                    } else if (initValue instanceof Copyable) {
                        initValue = ((Copyable) initValue).copy();
                    }
                    snapshot.put(propertyDescriptor.getName(), initValue);
                }
            }
        } catch (IntrospectionException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    // Prefers a constructor taking the owning bean, falls back to the no-arg one, then to a plain
    // list, set or map.
    private Object createCopy(Object bean, Object object) throws IllegalAccessException, InstantiationException {
        try {
            try {
                // getConstructor matches parameter types exactly, so only a constructor declared
                // with the bean's own runtime class is found, not one taking a supertype.
                return object.getClass().getConstructor(bean.getClass()).newInstance(bean);
            } catch (NoSuchMethodException e) {
                try {
                    return object.getClass().getConstructor().newInstance();
                } catch (NoSuchMethodException e1) {
                    return plainCopy(object);
                }
            }
        } catch (InvocationTargetException e) {
            // A constructor that throws is wrapped unchecked; InstantiationException and
            // IllegalAccessException pass to the caller's catch.
            throw new RuntimeException(e);
        }
    }

    /**
     * Fallback container for a value whose class has no usable public constructor; any Collection
     * that is not a Set becomes a list.
     */
    private static Object plainCopy(Object object) {
        if (object instanceof Map) {
            return new HashMap<>();
        }
        if (object instanceof Set) {
            return new HashSet<>();
        }
        return new ArrayList<>();
    }

    public void detectChanges() {
        try {
            for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
                String propertyName = propertyDescriptor.getName();
                Method method = propertyDescriptor.getReadMethod();
                if (method != null && method.getAnnotation(MethodAnnotation.class) == null) {
                    Object current = method.invoke(bean);
                    Object previous = snapshot.get(propertyName);
                    // Example: a snapshot holding the empty string and a current value of null
                    // count as the same, so nothing is recorded for that property.
                    if (!sameValue(previous, current)) {
                        recordChange(propertyName, previous, current);
                    }
                }
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Equal by Objects.equals, or one side null while the other is an empty string; a blank string
     * and null are treated alike in either order.
     */
    private boolean sameValue(Object previous, Object current) {
        if (Objects.equals(previous, current)) {
            return true;
        } else if (previous instanceof String && ((String) previous).isEmpty() && current == null) {
            return true;
        } else
            return current instanceof String && ((String) current).isEmpty() && previous == null;
    }

    public boolean isUnchanged() {
        return changes.isEmpty();
    }

    public int changeCount() {
        return changes.size();
    }

    public boolean hasChange(String property) {
        return changes.containsKey(property);
    }

    protected void recordChange(String property, Object prev, Object current) {
        changes.put(property, new Change(prev, current));
    }

    /**
     * Returns null both when no change was recorded and when the recorded previous value was null;
     * hasChange tells the two apart. The cast to T is unchecked, so a wrong type fails at the
     * caller.
     */
    public <T> T getPrevious(String property) {
        Change change = changes.get(property);
        return change == null ? null : change.getPrev();
    }

    /**
     * Same null rule as getPrevious, for the value read during detectChanges.
     */
    public <T> T getCurrent(String property) {
        Change change = changes.get(property);
        return change == null ? null : change.getCurr();
    }

    @Nullable
    public <T> T getSnapshot(String property) {
        // Reads the construction-time copy whether or not the property changed; an unknown name
        // gives null.
        Object snapshotValue = snapshot.get(property);
        return snapshotValue == null ? null : (T) snapshotValue;
    }

    @Override
    public String toString() {
        // Lists only the names of changed properties, not their values.
        return changes.keySet().toString();
    }
}
