/*
 * Describes one editable property of a layout component: its name, type, default value and the
 * component classes it applies to. The live component is read and written through reflection,
 * using getter and setter names built from the property name. toXml and fromXml map the value to
 * an XML attribute of the same name. toXml uses the default value and the inheritance state to
 * decide whether anything is written, and setInModel filters values before they reach a
 * ComponentModel. Subclasses override name derivation, option lists, XML mapping and the default
 * check.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.w3c.dom.Element;

public abstract class ComponentProperty implements Serializable, Comparable<ComponentProperty> {
    private final String property;
    private final Type type;
    private final Object defaultValue;
    /**
     * Component classes this property applies to; isValid accepts a class assignable to at least
     * one of them.
     */
    private final Class[] validBaseClasses;

    public ComponentProperty(String property, Type type) {
        this(property, type, null, Component.class);
    }

    public ComponentProperty(String property, Type type, Object defaultValue) {
        this(property, type, defaultValue, Component.class);
    }

    public ComponentProperty(String property, Type type, Object defaultValue, Class... validBaseClasses) {
        this.property = property;
        this.type = type;
        this.defaultValue = defaultValue;
        this.validBaseClasses = validBaseClasses;
        // Each new instance is passed to ComponentProperties.addProperty from the constructor, so
        // constructing a property has that side effect.
        ComponentProperties.addProperty(this);
    }

    public String getProperty() {
        return property;
    }

    public Type getType() {
        return type;
    }

    public String getSetterName() {
        return prefixName("set", property);
    }

    public String getGetterName() {
        return prefixName("get", property);
    }

    /**
     * name must be non-empty, otherwise substring throws; for example, prefix "set" and name
     * "caption" give "setCaption".
     */
    protected static String prefixName(String prefix, String name) {
        return prefix + name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    /**
     * A null default matches only a null value; the model is unused here but lets subclasses
     * decide per model.
     */
    public boolean isDefaultValue(Object value, ComponentModel model) {
        return defaultValue == null ? value == null : defaultValue.equals(value);
    }

    public OptionsType getOptionsType() {
        return OptionsType.NONE;
    }

    public Map<Object, String> getOptions(Component component, Screen screen) {
        return null;
    }

    @SuppressWarnings("unchecked")
    public void setInModel(ComponentModel model, Object value) {
        // ValueModel instances are stored as they are, and a non-empty string is stored, but an
        // empty string leaves the model unchanged; anything else, null included, is stored
        // directly.
        if (value instanceof ValueModel) {
            model.setProperty(this, value);
        } else if (value instanceof String) {
            String stringValue = value == null ? null : value.toString();
            if (stringValue != null && !"".equals(stringValue)) {
                model.setProperty(this, stringValue);
            }
        } else {
            model.setProperty(this, value);
        }
    }

    public boolean isValid(Component component) {
        return component != null && isValid(component.getClass());
    }

    /**
     * With an empty validBaseClasses array no class is valid.
     */
    public boolean isValid(Class clazz) {
        for (Class validBaseClass : validBaseClasses) {
            if (validBaseClass.isAssignableFrom(clazz)) {
                return true;
            }
        }
        return false;
    }

    public abstract Object getValue(Component component);

    public abstract void setValue(Component component, Object value);

    protected String getStringValue(Component component) {
        Object value = invokeGetter(this, component);
        if (value != null) {
            return String.valueOf(value);
        }
        return null;
    }

    /**
     * A value equal to the default is written only when explicitly OVERRIDDEN; any other value is
     * written unless INHERITED. For example, with default "true", value "true" in state OVERRIDDEN
     * gives an attribute, while value "false" in state INHERITED gives none.
     */
    public void toXml(Element element, PropertyValue propertyValue, ComponentModel componentModel, App app) {
        if (isDefaultValue(propertyValue.getValue(), componentModel)) {
            if (propertyValue.getState() == InheritanceState.OVERRIDDEN) {
                _toXml(element, propertyValue.getValue(), app);
            }
        } else {
            if (propertyValue.getState() != InheritanceState.INHERITED) {
                _toXml(element, propertyValue.getValue(), app);
            }
        }
    }

    protected void _toXml(Element element, Object value, App app) {
        element.setAttribute(property, value.toString());
    }

    /**
     * getAttribute yields an empty string for a missing attribute, so a missing and an empty
     * attribute both come back as null; the cast to T is unchecked.
     */
    public <T> T fromXml(Element element) {
        return (T) Strings.emptyToNull(element.getAttribute(property));
    }

    public List<String> usedXmlTags() {
        return Collections.emptyList();
    }

    public List<String> usedXmlAttributes() {
        return Collections.singletonList(property);
    }

    @Override
    public int compareTo(ComponentProperty o) {
        return property.compareTo(o.getProperty());
    }

    @Override
    public String toString() {
        return property;
    }

    /**
     * Calls the public no-argument getter on the component's runtime class; any reflection failure
     * is printed and yields null, the same result as a getter returning null.
     */
    protected static Object invokeGetter(ComponentProperty property, Component component) {
        Object value = null;
        String getterName = property.getGetterName();
        if (getterName != null) {
            try {
                value = component.getClass().getMethod(getterName).invoke(component);
            } catch (SecurityException | NoSuchMethodException | IllegalArgumentException
                    | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Hook for reacting when another property of the same component changes; the base class does
     * nothing.
     */
    public void otherPropertyChanged(ComponentProperty property, Object propertyValue, Field field, Component component,
                                     Screen screen) {
        //    Empty for default
    }

    public boolean isSameValues(Object value1, Object value2) {
        // Null-safe equality, so two nulls count as equal.
        return ObjectUtils.equals(value1, value2);
    }
}
