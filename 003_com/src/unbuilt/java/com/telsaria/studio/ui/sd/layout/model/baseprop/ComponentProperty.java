/*
 * Describes one named, typed component property and how its value moves between a component, a
 * ComponentModel and an XML element. The property name is turned into getter and setter names,
 * which subclasses use to read and write components by reflection. fromXml and toXml read and
 * write an attribute that has the property's name. Each instance registers itself with
 * ComponentProperties when it is constructed, and validBaseClasses decides which component classes
 * it applies to. Subclasses supply getValue and setValue and may override the XML conversion, the
 * defaults and the options.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.sd.ThemeResolver;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppLocator;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public abstract class ComponentProperty implements Serializable, Comparable<ComponentProperty>  {
    private final String property;

    private final Type type;

    private final Object defaultValue;

    private final Class[] validBaseClasses;

    public ComponentProperty(String property, Type type) {
        // With Component.class as the only base class, the property applies to every component.
        this(property, type, null, Component.class);
    }

    public ComponentProperty(String property, Type type, Object defaultValue) {
        this(property, type, defaultValue, Component.class);
    }

    public ComponentProperty(String property, Type type, Object defaultValue, Class ... validBaseClasses) {
        this.property = property;
        this.type = type;
        this.defaultValue = defaultValue;
        this.validBaseClasses = validBaseClasses;
        // Registration runs in the base constructor, before any subclass constructor body, so
        // subclass fields are still unassigned when the instance is handed to ComponentProperties.
        ComponentProperties.addProperty(this);
    }

    public String getProperty() {
        return property;
    }

    /**
     * @return Property data type
     */
    public Type getType() {
        return type;
    }

    public String getSetterName() {
        return prefixName("set", property);
    }

    public String getGetterName() {
        return prefixName("get", property);
    }

    protected static String prefixName(String prefix, String name) {
        // Only the first character is upper-cased: ("set", "caption") gives "setCaption". The name
        // must be non-empty, since substring(0, 1) on "" throws.
        return new StringBuilder()
                .append(prefix)
                .append(name.substring(0, 1).toUpperCase())
                .append(name.substring(1)).toString();
    }

    /**
     * @return Whether {@code value} equals the default value of this property
     */
    public boolean isDefaultValue(Object value, ComponentModel model) {
        // The model argument is ignored here; a null default matches only a null value.
        return defaultValue == null ? value == null : defaultValue.equals(value);
    }

    public OptionsType getOptionsType() {
        return OptionsType.NONE;
    }

    public Map<Object, String> getOptions(Component component, Screen screen) {
        return null;
    }

    /**
     * @param model    Model to set in
     * @param value Obtained value
     */
    public void setInModel(ComponentModel model, Object value) {
        // ValueModel instances and non-String values, including null, are stored as given; an
        // empty String is dropped, so it never overwrites an existing entry.
        if (value instanceof ValueModel) {
            model.setProperty(this, value);
        } else if (value instanceof String) {
            String stringValue = value == null ? null : value.toString();
            if (stringValue == null || "".equals(stringValue)) {
                return;
            }
            model.setProperty(this, stringValue);
        } else {
            model.setProperty(this, value);
        }

    }

    /**
     * Is this property eligible for applying to {@code component}
     */
    public boolean isValid(Component component) {
        // A null component is never valid.
        return component != null && isValid(component.getClass());
    }

    /**
     * Is this property eligible for applying to instances of {@code componentClass}
     */
    public boolean isValid(Class componentClass) {
        // Returns true as soon as one base class is the same class or a supertype; an empty
        // validBaseClasses array makes every class invalid.
        for (Class validBase : validBaseClasses) {
            if (validBase.isAssignableFrom(componentClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return Current property value in {@code component}
     */
    public abstract Object getValue(Component component);

    /**
     * Set property value for component.
     */
    public abstract void setValue(Component component, Object value);

    protected String getStringValue(Component component) {
        Object o = invokeGetter(this, component);
        // A null from a missing or failing getter stays null rather than becoming "null".
        if (o != null) {
            return String.valueOf(o);
        } else {
            return null;
        }
    }

    /**
     * Set this component property in {@code element}
     */
    public void toXml(Element element, PropertyValue propValue, ComponentModel model, App app) {
        // A value equal to the default is written only when its state is MODIFIED; any other value
        // is written unless its state is PARENT. For example, a non-default value with state
        // PARENT yields no attribute.
        if (isDefaultValue(propValue.getValue(), model)) {
            if (propValue.getState() == InheritanceState.MODIFIED) {
                _toXml(element, propValue.getValue(), app);
            }
        } else {
            if (propValue.getState() != InheritanceState.PARENT) {
                _toXml(element, propValue.getValue(), app);
            }
        }
    }

    protected void _toXml(Element element, Object value, App app) {
        // Writes value.toString() as the attribute named after the property, so value must be
        // non-null.
        element.setAttribute(property, value.toString());
    }

    public <T> T fromXml(Element element) {
        // DOM getAttribute returns "" for an absent attribute, which emptyToNull turns into null;
        // the base version always yields a String or null, and the caller's T is an unchecked
        // cast.
        String value = element.getAttribute(property);
        return (T) Strings.emptyToNull(value);
    }

    /**
     * @return XML tags used by this property
     */
    public List<String> usedXmlTags() {
        return Collections.emptyList();
    }

    public List<String> usedXmlAttributes() {
        return Collections.singletonList(property);
    }

    @Override
    public int compareTo(ComponentProperty o) {
        // Orders properties by name alone.
        return property.compareTo(o.getProperty());
    }

    @Override
    public String toString() {
        return property;
    }

    /**
     * Static so it works on any property while still calling that property's own getGetterName,
     * such as the "is" form for booleans.
     */
    protected static Object invokeGetter(ComponentProperty property, Component component) {
        Object o = null;
        String name = property.getGetterName();
        if (name != null) {
            try {
                // Only public no-argument getters are found, including inherited ones.
                Method method = component.getClass().getMethod(name);
                o = method.invoke(component);
            } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException
                    | InvocationTargetException e) {
                // Lookup and invocation failures are printed and swallowed, leaving null for
                // callers to map to their own fallback.
                e.printStackTrace();
            }
        }
        return o;
    }

    /**
     * Empty hook for reacting to a change of another property; subclasses may override it.
     */
    public void otherPropertyChanged(ComponentProperty property, Object value, Field field, Component component, Screen screen) {
    }

    public boolean isSameValues(Object value, Object otherValue) {
        // Null-safe: two nulls compare as equal.
        return ObjectUtils.equals(value, otherValue);
    }

    public static String getProcessedAttrValue(String attrValue, String defaultValue) {
        String processedAttrValue = attrValue;

        if (StringUtils.startsWith(attrValue, "theme://")) {
            ThemeResolver themeResolver = AppLocator.find(ThemeResolver.class);
            if (themeResolver != null) {
                processedAttrValue = themeResolver.resolve(attrValue);
                if (StringUtils.isBlank(processedAttrValue)) {
                    processedAttrValue = defaultValue;
                }
            }
        }
        return processedAttrValue;
    }

    /**
     * Data types of different component properties
     */
    public enum Type implements Serializable {

        STRING,

        BOOLEAN,

        INTEGER,

        FLOAT,

        OBJECT,

        DOUBLE,

        RESOURCE,

        PARAMETERLESS,

        LAYOUT,

        REQUIRES_CHILDREN,

        SPECIAL,

        LONG,

        DATE,

    }

    /**
     * NONE is the base default; SelectComponentProperty reports STRICT or NON_STRICT from its
     * strict flag.
     */
    public enum OptionsType {
        NONE,
        STRICT,
        NON_STRICT
    }

}
