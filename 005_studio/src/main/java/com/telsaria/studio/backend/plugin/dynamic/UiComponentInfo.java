/*
 * Holds the values read from a UI component descriptor and exposes them to code generation. Each
 * setter returns the instance so the loader can chain the calls. asMap turns the fields into the
 * binding used by the Groovy templates. The nested property class supplies derived strings that
 * templates can call, such as Java type names and formatted default values, and the nested enum
 * lists the four supported property kinds.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class UiComponentInfo {

    private String id;
    private String componentName;
    private String componentClassName;
    private String componentModelClassName;
    private String componentPackage;
    private String componentNamespaceUri;
    private String componentNamespacePrefix;
    private Set<String> standardProperties;
    /**
     * Starts as an empty list, so the getter returns a list unless null is passed to the setter.
     */
    private List<UiComponentCustomProperty> customProperties = new ArrayList<>();

    public String getId() {
        return id;
    }

    public UiComponentInfo setId(String id) {
        this.id = id;
        return this;
    }

    public String getComponentName() {
        return componentName;
    }

    public UiComponentInfo setComponentName(String componentName) {
        this.componentName = componentName;
        return this;
    }

    public String getComponentClassName() {
        return componentClassName;
    }

    public UiComponentInfo setComponentClassName(String componentClassName) {
        this.componentClassName = componentClassName;
        return this;
    }

    public String getComponentModelClassName() {
        return componentModelClassName;
    }

    public UiComponentInfo setComponentModelClassName(String componentModelClassName) {
        this.componentModelClassName = componentModelClassName;
        return this;
    }

    public String getComponentPackage() {
        return componentPackage;
    }

    public UiComponentInfo setComponentPackage(String componentPackage) {
        this.componentPackage = componentPackage;
        return this;
    }

    /**
     * Turns a dotted package into a path, so com.example.ui gives com/example/ui. The regex escape
     * is needed because a bare dot would match every character. This value is not among the asMap
     * entries.
     */
    public String getComponentPackageSlashes() {
        return componentPackage.replaceAll("\\.", "/");
    }

    public String getComponentNamespaceUri() {
        return componentNamespaceUri;
    }

    public UiComponentInfo setComponentNamespaceUri(String componentNamespaceUri) {
        this.componentNamespaceUri = componentNamespaceUri;
        return this;
    }

    public String getComponentNamespacePrefix() {
        return componentNamespacePrefix;
    }

    public UiComponentInfo setComponentNamespacePrefix(String componentNamespacePrefix) {
        this.componentNamespacePrefix = componentNamespacePrefix;
        return this;
    }

    public Set<String> getStandardProperties() {
        return standardProperties;
    }

    public UiComponentInfo setStandardProperties(Set<String> standardProperties) {
        this.standardProperties = standardProperties;
        return this;
    }

    public List<UiComponentCustomProperty> getCustomProperties() {
        return customProperties;
    }

    public UiComponentInfo setCustomProperties(List<UiComponentCustomProperty> customProperties) {
        this.customProperties = customProperties;
        return this;
    }

    public enum UiComponentCustomPropertyType {
        STRING,
        BOOLEAN,
        INTEGER,
        DOUBLE
    }

    /**
     * One custom property as declared in the descriptor: its name, its kind and its default value
     * as given.
     */
    public static class UiComponentCustomProperty {
        private String name;
        private UiComponentCustomPropertyType type;
        private Object defaultValue;

        public UiComponentCustomProperty(String name, UiComponentCustomPropertyType type, Object defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        public String getName() {
            return name;
        }

        /**
         * Upper-cases only the first letter, so maxLength gives MaxLength.
         */
        public String getNameUpperCase() {
            return StringUtils.capitalize(name);
        }

        public UiComponentCustomPropertyType getType() {
            return type;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        /**
         * Maps the kind to a property class name, for example INTEGER to IntegerComponentProperty.
         * The trailing return is required because Java does not treat an enum switch statement as
         * exhaustive; with the four current constants it is never reached.
         */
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
            }
            return "StringComponentProperty";
        }

        /**
         * Maps the kind to a Java type name, primitive for every kind except STRING, so BOOLEAN
         * gives boolean.
         */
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
            }
            return "String";
        }

        /**
         * Renders the default as a source literal. For STRING, backslashes are escaped before
         * quotes so the backslashes added for quotes are not doubled: a"b\c becomes "a\"b\\c".
         * Other kinds return the text unchanged, such as 42, so that text must already be a valid
         * literal.
         */
        public String getFormattedDefaultValue() {
            if (defaultValue == null) {
                return null;
            }
            if (type == UiComponentCustomPropertyType.STRING) {
                return '"' + defaultValue.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
            } else {
                return defaultValue.toString();
            }
        }
    }

    /**
     * Builds a new map on every call, keyed by the names the templates bind to. The set and list
     * are stored as references to the fields, not as copies.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("componentName", componentName);
        map.put("componentClassName", componentClassName);
        map.put("componentModelClassName", componentModelClassName);
        map.put("componentNamespaceUri", componentNamespaceUri);
        map.put("componentNamespacePrefix", componentNamespacePrefix);
        map.put("standardProperties", standardProperties);
        map.put("customProperties", customProperties);
        map.put("componentPackage", componentPackage);
        return map;
    }
}
