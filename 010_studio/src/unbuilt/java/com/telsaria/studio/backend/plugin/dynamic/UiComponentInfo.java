/*
 * Holds the description of a UI component. Its setters return the instance so calls can be
 * chained, and toMap copies every field into a string-keyed map under the field's own name.
 * getComponentPackagePath derives a slash-separated path from the package name.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UiComponentInfo {

    private String id;

    private String componentName;

    private String componentClassName;

    private String componentModelClassName;

    private String componentNamespaceUri;

    private String componentNamespacePrefix;

    private String componentPackage;

    /**
     * Starts null, unlike customProperties, which starts as an empty list.
     */
    private Set<String> standardProperties;

    private List<CustomComponentProperty> customProperties = new ArrayList<>();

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
     * replaceAll takes a regex, so the dot is escaped; com.acme.ui becomes com/acme/ui.
     * componentPackage must be set before this is called.
     */
    public String getComponentPackagePath() {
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

    public List<CustomComponentProperty> getCustomProperties() {
        return customProperties;
    }

    public UiComponentInfo setCustomProperties(List<CustomComponentProperty> customProperties) {
        this.customProperties = customProperties;
        return this;
    }

    /**
     * Each call builds a new map, but the property collections go in as the same objects held
     * here, so changes through either one are seen in the other. Unset fields appear with null
     * values.
     */
    public Map<String, Object> toMap() {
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

    /**
     * A nested enum, and therefore implicitly static, with four constants; it is referred to as
     * UiComponentInfo.UiComponentCustomPropertyType.
     */
    public enum UiComponentCustomPropertyType {
        STRING,
        BOOLEAN,
        INTEGER,
        DOUBLE
    }
}
