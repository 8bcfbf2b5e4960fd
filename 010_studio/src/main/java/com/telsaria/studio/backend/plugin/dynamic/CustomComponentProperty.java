/*
 * Describes one custom property of a UI component: its name, its value type and an optional
 * default. It turns these into a property class name, a Java type name and a default-value
 * literal. Any type not listed in the switches is treated as a string.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import org.apache.commons.lang.StringUtils;

public class CustomComponentProperty {

    private String name;
    private UiComponentInfo.UiComponentCustomPropertyType type;
    private Object defaultValue;

    public CustomComponentProperty(String name, UiComponentInfo.UiComponentCustomPropertyType type, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    /**
     * Only the first character is upper-cased, so "caption" becomes "Caption" and the rest is left
     * as it is.
     */
    public String getNameUpperCase() {
        return StringUtils.capitalize(name);
    }

    public UiComponentInfo.UiComponentCustomPropertyType getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getPropertyClass() {
        switch (type) {
            case STRING:
                return "StringComponentProperty";
            case BOOLEAN:
                return "BooleanComponentProperty";
            case INTEGER:
                return "IntegerComponentProperty";
            case DOUBLE:
                return "DoubleComponentProperty";
            default:
                return "StringComponentProperty";
        }
    }

    public String getPropertyType() {
        switch (type) {
            case STRING:
                return "String";
            case BOOLEAN:
                return "boolean";
            case INTEGER:
                return "int";
            case DOUBLE:
                return "double";
            default:
                return "String";
        }
    }

    /**
     * Returns null when there is no default. A STRING value is wrapped in double quotes, so abc
     * gives "abc". Other types use toString, so 5 gives 5.
     */
    public String getFormattedDefaultValue() {
        if (defaultValue == null) {
            return null;
        }

        if (type == UiComponentInfo.UiComponentCustomPropertyType.STRING) {
            return "\"" + defaultValue + "\"";
        } else {
            return defaultValue.toString();
        }
    }
}
