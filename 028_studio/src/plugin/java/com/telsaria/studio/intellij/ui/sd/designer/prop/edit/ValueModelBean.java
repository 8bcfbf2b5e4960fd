/*
 * Exposes a ValueModel as a JGoodies bean and adds per-property metadata: an optional default and
 * a declared type, kept in additionalPropertyInfos. Reads fall back to the registered default when
 * the model holds no value and turn values of Boolean-typed properties into Booleans. Writes store
 * the value's string form, but remove the property when the value is null or equals its default,
 * so a default value is never written into the model.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.jgoodies.binding.beans.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Provides access to inner ValueModel properties
 */
public class ValueModelBean<Value extends ValueModel> extends Model {

    protected final Value valueModel;
    /**
     * Subclasses add entries here; lookups match by name, and the first entry wins when a name
     * appears twice.
     */
    protected List<ModelPropertyInfo> additionalPropertyInfos = new ArrayList<>();

    public ValueModelBean(@NotNull Value valueModel) {
        this.valueModel = valueModel;
    }

    public Value getValueModel() {
        return valueModel;
    }

    public String getId() {
        return getStringValue("id");
    }

    public String getStringValue(String property) {
        return (String) getPropertyValue(property);
    }

    public Object getPropertyValue(String property) {
        Object value = valueModel.getPropertyValue(property);
        ModelPropertyInfo propertyInfo = findPropertyInfo(property);

        if (value == null) {
            // A property with no registered info and no stored value reads as null.
            return propertyInfo == null ? null : propertyInfo.defaultValue;
        } else {
            if (propertyInfo != null
                    && Boolean.class.isAssignableFrom(propertyInfo.typeClass)) {
                // A string value is parsed, so "true" in any letter case becomes true and any
                // other text false.
                return value instanceof Boolean || Boolean.parseBoolean((String) value);
            } else {
                return value;
            }
        }
    }

    private ModelPropertyInfo findPropertyInfo(String property) {
        return StreamEx.of(additionalPropertyInfos)
                .findFirst(propertyInfo -> Objects.equals(property, propertyInfo.name))
                .orElse(null);
    }

    public void setPropertyValue(String property, Object value) {
        ModelPropertyInfo propertyInfo = findPropertyInfo(property);

        // With a default of false, setting false removes the property while setting true stores
        // the string "true".
        if (value != null && (propertyInfo == null || !value.equals(propertyInfo.defaultValue))) {
            valueModel.setPropertyValue(property, value.toString());
        } else {
            valueModel.getProperties().remove(property);
        }
    }

    /**
     * Metadata for one property, built fluently, for example new
     * ModelPropertyInfo("name").defaultValue(false).typeClass(Boolean.class).
     */
    public static class ModelPropertyInfo {

        final String name;
        Object defaultValue;
        Class<?> typeClass;

        public ModelPropertyInfo(String name) {
            this.name = name;
        }

        public ModelPropertyInfo defaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public ModelPropertyInfo typeClass(Class<?> typeClass) {
            this.typeClass = typeClass;
            return this;
        }
    }
}
