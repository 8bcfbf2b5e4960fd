/*
 * Static helpers for Vaadin fields and components: writing a property value with type conversion
 * even when the property is read-only, checking and marking fields, and keeping a key-value map in
 * a component's data slot.
 */
package com.telsaria.studio.ui.common.vaadin;

import com.vaadin.data.Property;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Field;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class FormHelper {

    public static void setPropertyValue(Property property, Object value) {
        // The read-only flag is saved and cleared so the write goes through, and each branch's
        // finally block restores it even if the write throws.
        boolean readonly = property.isReadOnly();
        property.setReadOnly(false);
        Class<?> type = property.getType();
        // When the value's class does not fit the property type, the value is rebuilt from its
        // text through the type's String constructor, e.g. a Long 5 for an Integer property
        // becomes new Integer("5"); a missing constructor or a parse failure is rethrown as
        // RuntimeException.
        if ((type != null) && (value != null) &&
                !type.isAssignableFrom(value.getClass())) {
            try {
                @SuppressWarnings({"unchecked"})
                Constructor<?> con = type.getConstructor(String.class);
                property.setValue(con.newInstance(value.toString()));
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            } finally {
                property.setReadOnly(readonly);
            }
        } else {
            try {
                property.setValue(value);
            } finally {
                property.setReadOnly(readonly);
            }
        }

    }


    public static boolean isEditable(Field field) {
        return field.isVisible() && field.isEnabled() && !field.isReadOnly();
    }

    public static void makeRequired(Field field) {
        field.setRequired(true);
        // The message uses the caption as it is when this method is called.
        field.setRequiredError("Field '" + field.getCaption() + "' is required");
    }

    @Nullable
    public static Object getUserData(AbstractComponent component, String key) {
        Object data = component.getData();
        if (!(data instanceof Map))
            return null;

        return ((Map) data).get(key);
    }

    public static void putUserData(AbstractComponent component, String key, Object value) {
        Object data = component.getData();
        // The map is created on the first write; if data already holds a non-Map object, it is
        // left in place and the value is dropped.
        if (data == null) {
            data = new HashMap();
            component.setData(data);
        }

        if (!(data instanceof Map)) {
            return;
        }

        ((Map) data).put(key, value);
    }

    public static void removeUserData(AbstractComponent component, String key) {
        Object data = component.getData();
        if (!(data instanceof Map))
            return;

        ((Map) data).remove(key);
    }
}
