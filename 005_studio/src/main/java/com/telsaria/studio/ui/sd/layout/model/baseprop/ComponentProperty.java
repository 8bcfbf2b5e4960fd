/*
 * Describes one editable component property: its name, its kind, its default and the component
 * classes it applies to. It moves the property's value between live Vaadin components, the layout
 * model and XML attributes. Each subclass supplies getValue and setValue, and the shared helpers
 * build accessor names from the property name and call them by reflection, so getGetterName and
 * getSetterName decide which methods are reached. XML output goes through toXml, which uses the
 * default value and the inheritance state to decide whether _toXml runs, and fromXml reads the
 * attribute back. Every constructed instance registers itself with ComponentProperties, and
 * properties sort and print by name.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.sd.ThemeConstantsProcessor;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppUtils;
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
import java.util.function.Supplier;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public abstract class ComponentProperty implements Comparable<ComponentProperty>, Serializable {

    private final String property;

    private final Type type;

    private final Object defaultValue;

    /**
     * These are the classes a component must be assignable to before isValid accepts it; the
     * shorter constructors pass Component.class alone.
     */
    private final Class[] validBaseClasses;

    public static enum Type implements Serializable {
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

    public static enum OptionsType {
        NONE,
        STRICT,
        NON_STRICT;
    }

    public ComponentProperty(String property, Type type) {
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

        // Registration happens inside the base constructor, so a subclass instance is registered
        // before its own fields are assigned, such as the option array of SelectComponentProperty.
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

    protected static String prefixName(String prefix, String name) {
        // Only the first character is capitalised, so the prefix "set" with "caption" gives
        // "setCaption"; an empty name throws StringIndexOutOfBoundsException.
        return prefix + name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    // XXX override for properties with default values which are never equals
    // to another defaults (ex. text color)
    public boolean isDefaultValue(Object value, ComponentModel model) {
        // With no default, only null counts as the default; otherwise equals decides, so a default
        // of Integer 0 does not match a Long 0.
        return defaultValue == null
                ? value == null
                : defaultValue.equals(value);
    }

    public OptionsType getOptionsType() {
        return OptionsType.NONE;
    }

    // XXX optional, for code completion, override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        return null;
    }

    public void setInModel(ComponentModel model, Object value) {
        // ValueModel values are stored as they are, Strings are stored only when non-empty, and
        // any other value, including null, goes to the model unchanged.
        if (value instanceof ValueModel) {
            model.setProperty(this, value);
        }
        else if (value instanceof String) {
            String stringValue = value == null ? null : value.toString();
            if (stringValue == null || "".equals(stringValue))
                // so default xml value will be used - in that case there should
                // be no property in model
                ;
            else
                model.setProperty(this, stringValue);
        }
        else {
            model.setProperty(this, value);
        }
    }

    /** Is this property applicable to component instances. */
    public boolean isValid(Component component) {
        // A null component is never valid.
        if (component == null)
            return false;
        return isValid(component.getClass());
    }

    /** Is this property applicable to component class instances. */
    public boolean isValid(Class componentClass) {
        // The class is accepted if any listed base class is the class itself or one of its
        // supertypes; an empty list accepts nothing.
        for (Class validBaseClass : validBaseClasses) {
            if (validBaseClass.isAssignableFrom(componentClass))
                return true;
        }
        return false;
    }

    public abstract Object getValue(Component component);

    public abstract void setValue(Component component, Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

    protected String getStringValue(Component component) {
        // Getter failures also leave null, so a null result here can mean either a null value or a
        // failed call; other values go through String.valueOf, so Integer 5 gives "5".
        Object value = invokeGetter(this, component);
        if (value != null)
            return String.valueOf(value);
        else
            return null;
    }

    public void toXml(Element element, PropertyValue value, ComponentModel model, App app) {
        // For example, with a default of 0: value 0 in state NEW writes nothing, value 0 in state
        // MODIFIED writes the attribute, value 3 in state NEW writes it, and value 3 in state
        // PARENT writes nothing.
        if (isDefaultValue(value.getValue(), model)) {
            // append default if it was explicitly set
            if (value.getState() == InheritanceState.MODIFIED)
                _toXml(element, value.getValue(), app);
        } else {
            // append only non-parent property
            if (value.getState() != InheritanceState.PARENT)
                _toXml(element, value.getValue(), app);
        }
    }

    /** Called when non-default property value is set. */
    protected void _toXml(Element element, Object value, App app) {
        // The value is stringified directly, so it must be non-null by the time this runs.
        element.setAttribute(property, value.toString());
    }

    /** Reads the attribute value; an empty attribute gives null. */
    @SuppressWarnings("unchecked")
    public <T> T fromXml(Element element) {
    	// DOM getAttribute returns an empty string for a missing attribute, so absent and empty
    	// attributes both become null; the cast is unchecked, and a wrong target type fails only
    	// at the caller.
    	String attribute = element.getAttribute(property);
        return (T) Strings.emptyToNull(attribute);
    }

    /** Override if a property is not xml attribute. */
    public List<String> usedXmlTags() {
        return Collections.emptyList();
    }

    /** Override if a property has xml attribute of different from property name. */
    public List<String> usedXmlAttributes() {
        return Collections.singletonList(property);
    }

    @Override
    public int compareTo(ComponentProperty o) {
        // The order depends on the property name alone, so two properties with the same name
        // compare as equal.
        return property.compareTo(o.getProperty());
    }

    @Override
    public String toString() {
        return property;
    }

    protected static Object invokeGetter(ComponentProperty property, Component component) {
        Object value = null;
        String getterName = property.getGetterName();
        // A subclass can return a null getter name to make every read yield null without any
        // reflection.
        if (getterName != null) {
            try {
                // getMethod finds only public methods, including inherited ones; any lookup or
                // call failure is printed and swallowed, and the method then returns null.
                Method getter = component.getClass().getMethod(getterName);
                value = getter.invoke(component);
            } catch (SecurityException | NoSuchMethodException
                    | IllegalArgumentException | IllegalAccessException
                    | InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Looks up the public one-argument setter taking parameterType and calls it with the
     * argument, which is only obtained after the lookup. Read-only is lifted only for the call and
     * put back after it, also when it throws.
     */
    protected void invokeSetter(Component component, Class<?> parameterType, Supplier<?> argument)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The flag is captured before the lookup so that the finally block restores exactly the
        // read-only state that was found.
        boolean readonly = component.isReadOnly();
        if (readonly)
            component.setReadOnly(false);

        try {
            // The parameter type must match exactly, so boolean.class does not find setX(Boolean);
            // an exception thrown inside the supplier, such as NumberFormatException, propagates
            // unwrapped rather than as InvocationTargetException.
            Method setter = component.getClass().getMethod(getSetterName(), parameterType);
            setter.invoke(component, argument.get());
        } finally {
            if (readonly)
                component.setReadOnly(true);
        }
    }

    /**
     * This hook does nothing by default; subclasses override it to react when another property of
     * the same component changes.
     */
    public void otherPropertyChanged(ComponentProperty otherProperty, Object value,
    		Field field, Component component, Screen screen) {

    }
    
    public boolean isSameValues(Object value1, Object value2) {
        // The comparison handles nulls, so two nulls count as the same value.
        return ObjectUtils.equals(value1, value2);    	
    }
    
    public static String getProcessedAttrValue(String attrValue, String defaultValue) {
        String processedAttrValue = attrValue;
        if (StringUtils.startsWith(attrValue, "theme://")) {
            // Without a ThemeConstantsProcessor bean, the theme reference string itself is
            // returned; when the resolved constant is blank, defaultValue is used instead.
            ThemeConstantsProcessor themeConstantsProcessor = AppUtils.getBeanOrNull(ThemeConstantsProcessor.class);
            if (themeConstantsProcessor != null) {
                processedAttrValue = themeConstantsProcessor.getThemeConstant(attrValue);
                if (StringUtils.isBlank(processedAttrValue)) {
                    processedAttrValue = defaultValue;
                }
            }
        }
        return processedAttrValue;
    }
}
