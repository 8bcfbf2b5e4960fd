/*
 * Holds one template property as a mutable bean. It carries a type, code and caption, current and
 * default values, flags such as required, advanced, hide and dynamic, an ordered set of options,
 * and a set of dependency names. A property is built from a type, code and caption, or copied from
 * another property, in which case the copy takes only the fields that copyFrom lists. toString
 * returns the code.
 */
package com.telsaria.studio.backend.model;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class TemplateProperty {

    /**
     * Most constant values match a field name below; DEFAULT_ID and DEFAULT_CAPTION instead hold
     * default text.
     */
    public static final String PROPERTY_TYPE = "propertyType";
    public static final String CODE = "code";
    public static final String CAPTION = "caption";
    public static final String REQUIRED = "required";
    public static final String VALUE = "value";
    public static final String ADVANCED = "advanced";
    public static final String HIDE = "hide";
    public static final String DEFAULT_VALUE = "defaultValue";
    public static final String INCLUDE_TABLE_TYPE = "includeTableType";
    public static final String RELATED_PROPERTY = "relatedProperty";
    public static final String DEFAULT_ID = "property";
    public static final String DEFAULT_CAPTION = "Property";
    public static final String APPLY_PREVIOUS_VALUE = "applyPreviousValue";
    public static final String FILTER_SCRIPT = "filterScript";
    public static final String SOURCE_NAME = "sourceName";
    public static final String DYNAMIC = "dynamic";
    public static final String VALUE_TEMPLATE = "valueTemplate";
    public static final String GROUP = "group";
    public static final String PREFERENCES = "preferences";
    private PropertyType propertyType;
    private String code;
    private String caption;
    private String defaultValue;
    private String filterScript;
    private String sourceName;
    private String group;

    public String getValueTemplate() {
        return valueTemplate;
    }

    public void setValueTemplate(String valueTemplate) {
        this.valueTemplate = valueTemplate;
    }

    /**
     * Insertion-ordered and starts empty rather than null; copyFrom does not copy it, so a copied
     * property starts with an empty set.
     */
    private Set<String> dependencyProperties = new LinkedHashSet<>();
    private String valueTemplate;
    private Object value;
    private boolean required;
    private boolean dynamic;
    private boolean advanced;
    /**
     * Defaults to true, unlike the other boolean flags, which default to false.
     */
    private boolean applyPreviousValue = true;
    private String hierarchicalProperty;
    /**
     * Insertion-ordered, so options come back in the order they were added; getOptions hands out
     * this live set.
     */
    private Set<String> options = new LinkedHashSet<>();
    private boolean hide = false;
    private boolean preferencesProperty;

    private String relatedProperty;


    /**
     * Only these three fields are set; the rest keep their declared defaults, so value and
     * defaultValue start null and applyPreviousValue starts true.
     */
    public TemplateProperty(PropertyType propertyType, String code, String caption) {
        this.propertyType = propertyType;
        this.code = code;
        this.caption = caption;
    }

    /**
     * Fields that copyFrom does not set keep their declared defaults in the copy rather than
     * taking the source's values; these include dynamic, hide, group, sourceName, valueTemplate
     * and preferencesProperty.
     */
    public TemplateProperty(TemplateProperty property) {
        copyFrom(property);
    }

    private void copyFrom(TemplateProperty property) {
        setPropertyType(property.getPropertyType());
        setCode(property.getCode());
        setCaption(property.getCaption());
        setDefaultValue(property.getDefaultValue());
        setFilterScript(property.getFilterScript());
        setValue(property.getValue());
        setRequired(property.isRequired());
        setApplyPreviousValue(property.isApplyPreviousValue());
        setAdvanced(property.isAdvanced());
        setRelatedProperty(property.getRelatedProperty());
        setHierarchicalProperty(property.getHierarchicalProperty());
        // The options are copied into a new set, so adding options to the copy leaves the source
        // unchanged; value, by contrast, ends up as the same object reference as in the source.
        setOptions(new LinkedHashSet<>(property.getOptions()));
    }

    public PropertyType getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(PropertyType propertyType) {
        this.propertyType = propertyType;
    }

    public boolean isFileNameProperty() {
        // True for exactly three types: FILE_NAME, CLASS_NAME and DESCRIPTOR_NAME; a null type
        // yields false.
        return propertyType == PropertyType.FILE_NAME || propertyType == PropertyType.CLASS_NAME
                || propertyType == PropertyType.DESCRIPTOR_NAME;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getFilterScript() {
        return filterScript;
    }

    public void setFilterScript(String filterScript) {
        this.filterScript = filterScript;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isApplyPreviousValue() {
        return applyPreviousValue;
    }

    public void setApplyPreviousValue(boolean applyPreviousValue) {
        this.applyPreviousValue = applyPreviousValue;
    }

    /**
     * Null until set; the three-argument constructor never assigns it, and the copy constructor
     * takes whatever the source holds.
     */
    @Nullable
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    public Set<String> getOptions() {
        // Returns the stored set itself, so callers who add to it change this property's options
        // directly.
        return options;
    }

    public void setOptions(Set<String> options) {
        // Stores the given set as is, without copying; later changes to the caller's set show up
        // here, and a null argument makes getOptions return null.
        this.options = options;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getHierarchicalProperty() {
        return hierarchicalProperty;
    }

    public void setHierarchicalProperty(String hierarchicalProperty) {
        this.hierarchicalProperty = hierarchicalProperty;
    }

    public String getRelatedProperty() {
        return relatedProperty;
    }

    public void setRelatedProperty(String relatedProperty) {
        this.relatedProperty = relatedProperty;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public Set<String> getDependencyProperties() {
        // Like getOptions, this returns the live set rather than a copy.
        return dependencyProperties;
    }

    public void setDependencyProperties(Set<String> dependencyProperties) {
        this.dependencyProperties = dependencyProperties;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isPreferencesProperty() {
        return preferencesProperty;
    }

    public void setPreferencesProperty(boolean preferencesProperty) {
        this.preferencesProperty = preferencesProperty;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    @Override
    public String toString() {
        // Returns the code, which is null if the property was constructed or later set with a null
        // code.
        return code;
    }
}
