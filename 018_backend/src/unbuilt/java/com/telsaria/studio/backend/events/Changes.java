/*
 * Tracks changes on a JavaBean by taking a snapshot of its readable properties at construction and
 * comparing them later. The constructor records the value of each getter, copying collections and
 * maps into new instances of the same class so that later in-place edits to the bean's own
 * collection do not alter the snapshot; the copy is shallow, so the elements themselves are
 * shared. collect then reads every getter again and records a Change for each property that
 * differs from its snapshot. Getters annotated with IgnoreChanges are skipped in both passes, and
 * the query methods report only what collect has recorded.
 */
package com.telsaria.studio.backend.events;

import com.telsaria.studio.backend.model.Change;
import com.telsaria.studio.backend.model.IgnoreChanges;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

public class Changes {
  protected Map<String, Change> changes = new HashMap<>();

  protected Map<String, Object> inititialValues = new HashMap<>();

  protected BeanInfo beanInfo;

  private Object object;

  public Changes(Object object) {
    this.object = object;
    try {
      beanInfo = Introspector.getBeanInfo(object.getClass());
      for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
        Method readMethod = pd.getReadMethod();
        if (readMethod != null && readMethod.getAnnotation(IgnoreChanges.class) == null) {
          Object currentValue = readMethod.invoke(object);
          if (currentValue instanceof Collection) {
            // A copy is needed because the getter may return the bean's live collection; without
            // it the snapshot would change along with the bean and no change would ever be
            // detected.
            Collection initialValue = (Collection) instantiate(object, currentValue);
            initialValue.addAll((Collection) currentValue);
            currentValue = initialValue;
          } else if (currentValue instanceof Map) {
            Map initialValue = (Map) instantiate(object, currentValue);
            initialValue.putAll((Map) currentValue);
            currentValue = initialValue;
          }
          // Null values are stored too, so a property that was null at construction compares as
          // null, not as missing.
          inititialValues.put(pd.getName(), currentValue);
        }
      }
    } catch (IntrospectionException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
      // Checked reflection failures are wrapped in RuntimeException, so a bean that cannot be
      // introspected or read fails its construction immediately.
      throw new RuntimeException(e);
    }
  }

  /**
   * First tries a constructor that takes the bean itself, then a no-argument one; if neither
   * exists the RuntimeException aborts the whole snapshot.
   */
  private Object instantiate(Object object, Object source) throws IllegalAccessException, InstantiationException {
    try {
      try {
        return source.getClass().getConstructor(object.getClass()).newInstance(object);
      } catch (NoSuchMethodException e) {
        try {
          return source.getClass().getConstructor().newInstance();
        } catch (NoSuchMethodException e1) {
          throw new RuntimeException(e1);
        }
      }
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Entries are only ever added or overwritten and never removed, so a property that changed in an
   * earlier collect stays reported even after it reverts to its initial value.
   */
  public void collect() {
    try {
      for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
        Method readMethod = pd.getReadMethod();
        if (readMethod != null && readMethod.getAnnotation(IgnoreChanges.class) == null) {
          Object _currentValue = readMethod.invoke(object);
          Object _initValue = inititialValues.get(pd.getName());
          // The current value is always compared with the snapshot from construction, not with the
          // previous collect.
          if (!equalProperties(_initValue, _currentValue)) {
            propertyChanged(pd.getName(), _initValue, _currentValue);
          }
        }
      }
    } catch (InvocationTargetException | IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Treats an empty string and null as equal in either order: initial "" with current null records
   * no change, but "a" against null still does.
   */
  private boolean equalProperties(Object obj1, Object obj2) {
    if (Objects.equals(obj1, obj2))
      return true;
    if (obj1 instanceof String && ((String) obj1).isEmpty() && obj2 == null)
      return true;
    if (obj2 instanceof String && ((String) obj2).isEmpty() && obj1 == null)
      return true;
    return false;
  }

  public boolean isEmpty() {
    return changes.isEmpty();
  }

  public int size() {
    return changes.size();
  }

  public boolean isChanged(String property) {
    return changes.containsKey(property);
  }

  /**
   * Protected so subclasses can hook in; a second call for the same property replaces the earlier
   * Change.
   */
  protected void propertyChanged(String property, Object prev, Object curr) {
    changes.put(property, new Change(prev, curr));
  }

  public <T> T getPrev(String property) {
    Change change = changes.get(property);
    // Null both for an unchanged property and for a change whose previous value was null; the cast
    // is unchecked, so a wrong T fails at the caller's assignment.
    return change == null ? null : (T) change.getPrev();
  }

  public <T> T getCurr(String property) {
    Change change = changes.get(property);
    return change == null ? null : (T) change.getCurr();
  }

  @Nullable
  public <T> T getInitialValue(String property) {
    Object value = inititialValues.get(property);
    // The null check adds nothing to the cast, and an unknown property name also yields null.
    return value == null ? null : (T) value;
  }

  @Override
  public String toString() {
    // Prints only the names of the changed properties, not their values.
    return changes.keySet().toString();
  }
}
