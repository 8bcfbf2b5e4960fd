/*
 * Describes one configurable property. It holds a PropertyType, a code and caption, default and
 * current values, required and advanced flags, whether to apply a previous value, related and
 * hierarchical property names, and an ordered set of option strings. The public string constants
 * give the names of these attributes. The copy constructor copies every field through copyFrom.
 * toString returns the code, so a definition shows up as its code wherever it is printed.
 */
package com.telsaria.studio.common.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class PropertyDefinition {
    public static final String PROPERTY_TYPE =  "propertyType";
    public static final String CODE = "code";
    public static final String CAPTION = "caption";
    public static final String REQUIRED = "required";
    public static final String VALUE = "value";
    public static final String ADVANCED = "advanced";
    public static final String DEFAULT_VALUE = "defaultValue";
    public static final String INCLUDE_TABLE_TYPE = "includeTableType";
    public static final String RELATED_PROPERTY = "relatedProperty";
    public static final String PROPERTY = "property";
    public static final String PROPERTY_TAG = "Property";
    public static final String APPLY_PREVIOUS_VALUE = "applyPreviousValue";

    private PropertyType propertyType;
    private String code;
    private String caption;
    private String defaultValue;
    private Object value;
    private boolean required;
    private boolean advanced;
    /**
     * Starts true, while required and advanced start false. A definition made with the
     * three-argument constructor therefore applies a previous value unless
     * setApplyPreviousValue(false) is called.
     */
    private boolean applyPreviousValue = true;
    private String hierarchicalProperty;
    /**
     * LinkedHashSet keeps options in insertion order, and the copy in copyFrom keeps that order as
     * well.
     */
    private Set<String> options = new LinkedHashSet<>();

    private String relatedProperty;

    public PropertyDefinition(PropertyType propertyType, String code, String caption) {
        // Only the type, code and caption are set here. defaultValue, value, relatedProperty and
        // hierarchicalProperty stay null until their setters are called.
        super();
        this.propertyType = propertyType;
        this.code = code;
        this.caption = caption;
    }

    public PropertyDefinition(PropertyDefinition property) {
        // The field initializers run before copyFrom, and copyFrom then overwrites every field,
        // including the option set and applyPreviousValue.
        copyFrom(property);
    }

    /**
     * Copies through the public setters, so a subclass overriding a setter sees these calls during
     * construction. value and the strings are shared by reference, meaning a mutable value object
     * is shared between the source and the copy. options gets its own set.
     */
    private void copyFrom(PropertyDefinition property) {
        setPropertyType(property.getPropertyType());
        setCode(property.getCode());
        setCaption(property.getCaption());
        setDefaultValue(property.getDefaultValue());
        setValue(property.getValue());
        setRequired(property.isRequired());
        setApplyPreviousValue(property.isApplyPreviousValue());
        setAdvanced(property.isAdvanced());
        setRelatedProperty(property.getRelatedProperty());
        setHierarchicalProperty(property.getHierarchicalProperty());
        // Copying into a new LinkedHashSet lets options added to the copy leave the source's set
        // unchanged. If the source's options were set to null, this line throws
        // NullPointerException.
        setOptions(new LinkedHashSet<>(property.getOptions()));
    }

    public PropertyType getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(PropertyType propertyType) {
        this.propertyType = propertyType;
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
        return options;
    }

    public void setOptions(Set<String> options) {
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

    @Override
    public String toString() {
        // Returns the code alone, which is null if no code was given.
        return code;
    }
}
