/*
 * Records which readable JavaBean properties of one object changed. The constructor snapshots
 * every property whose getter lacks IgnoreChanges into original. recordChanges reads those
 * properties again and stores a Change of old and new value in changes for each one that differs,
 * and the query methods only read those two maps. The snapshot is taken once and never refreshed,
 * so construction must come before the edits and recordChanges after them.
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

public class ChangeSet {

  protected Map<String, Change> changes = new HashMap<>();

  /**
   * Collections and maps here are separate copies, so adding to the target's own list after
   * construction still counts as a change.
   */
  protected Map<String, Object> original = new HashMap<>();

  protected BeanInfo beanInfo;

  private Object target;

  public ChangeSet(Object target) {
    this.target = target;
    try {
      // A null target fails here with NullPointerException. Introspection also yields the class
      // property from getClass, which never differs.
      beanInfo = Introspector.getBeanInfo(target.getClass());
      for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
        Method method = propertyDescriptor.getReadMethod();
        if (method != null && method.getAnnotation(IgnoreChanges.class) == null) {
          Object originValue = method.invoke(target);
          // Snapshot collections, maps and copyable values so later mutation of the target is detected
          if (originValue instanceof Collection) {
            Collection collection = (Collection) copyValue(target, originValue);
            collection.addAll((Collection) originValue);
            originValue = collection;
          } else if (originValue instanceof Map) {
            Map map = (Map) copyValue(target, originValue);
            map.putAll((Map) originValue);
            originValue = map;
          } else if (originValue instanceof Copyable) {
            originValue = ((Copyable) originValue).copy();
          }
          original.put(propertyDescriptor.getName(), originValue);
        }
      }
    } catch (IntrospectionException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
      throw new RuntimeException(e);
    }
  }

  // Creates an empty instance of the value's class, preferring a constructor that takes the owner object
  private Object copyValue(Object target, Object originValue) throws IllegalAccessException, InstantiationException {
    try {
      try {
        // Tried first so that a collection type built around its owner receives the target; the
        // caller then adds the elements itself.
        Constructor constructor = originValue.getClass().getConstructor(target.getClass());
        return constructor.newInstance(target);
      } catch (NoSuchMethodException e) {
        try {
          Constructor constructor = originValue.getClass().getConstructor();
          return constructor.newInstance();
        } catch (NoSuchMethodException e1) {
          // A value type with neither matching public constructor, as an unmodifiable or empty
          // collection, is copied into a plain list, set or map.
          return originValue instanceof Map ? new HashMap<>() : originValue instanceof Set ? new HashSet<>() : new ArrayList<>();
        }
      }
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Example: if name was A at construction and is B now, changes gets name mapped to Change(A, B).
   * Collections compare by equals, so a list restored to the same elements counts as unchanged.
   * This method only adds or overwrites entries and never removes them.
   */
  public void recordChanges() {
    try {
      for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
        Method method = propertyDescriptor.getReadMethod();
        if (method != null && method.getAnnotation(IgnoreChanges.class) == null) {
          Object currentValue = method.invoke(target);
          Object previousValue = original.get(propertyDescriptor.getName());
          if (!valuesEqual(previousValue, currentValue)) {
            putChange(propertyDescriptor.getName(), previousValue, currentValue);
          }
        }
      }
    } catch (InvocationTargetException | IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  // An empty string and null are treated as equal
  private boolean valuesEqual(Object left, Object right) {
    if (Objects.equals(left, right)) {
      return true;
    }

    // Example: null before and "" now gives true, so clearing a field to empty is not recorded,
    // while " " against null still differs.
    if ((left instanceof String && ((String) left).isEmpty() && right == null)
        || (right instanceof String && ((String) right).isEmpty() && left == null)) {
      return true;
    }

    return false;
  }

  public boolean hasNoChanges() {
    return changes.isEmpty();
  }

  public int getChangeCount() {
    return changes.size();
  }

  public boolean hasChange(String key) {
    return changes.containsKey(key);
  }

  protected void putChange(String key, Object oldValue, Object newValue) {
    changes.put(key, new Change(oldValue, newValue));
  }

  /**
   * Returns null both for an unchanged key and for a recorded old value of null; the cast is
   * unchecked, so a wrong T fails only where the result is used.
   */
  public <T> T getPrevious(String key) {
    Change change = changes.get(key);
    if (change == null) {
      return null;
    } else {
      return (T) change.getPrev();
    }
  }

  public <T> T getCurrent(String key) {
    Change change = changes.get(key);
    if (change == null) {
      return null;
    } else {
      return (T) change.getCurr();
    }
  }

  @Nullable
  public <T> T getOriginal(String key) {
    // Available even for unchanged properties; null for ignored, write-only or unknown names.
    Object result = original.get(key);
    if (result == null) {
      return null;
    } else {
      return (T) result;
    }
  }

  @Override
  public String toString() {
    // Shows only the changed names, such as [name, packageName], in HashMap order.
    return changes.keySet().toString();
  }
}
