/*
 * Describes one editable property of a template: its type, code, caption, default, current value,
 * flags, option set and links to related or hierarchical properties. The constants are the
 * attribute names for these fields. The copy constructor clones a property, and the option set is
 * the only part given its own container.
 */
package com.telsaria.studio.common.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class TemplateProperty {

    public static final String PROPERTY_TYPE = "propertyType";
    public static final String CODE = "code";
    public static final String CAPTION = "caption";
    public static final String REQUIRED = "required";
    public static final String VALUE = "value";
    public static final String ADVANCED = "advanced";
    public static final String DEFAULT_VALUE = "defaultValue";
    public static final String INCLUDE_TABLE_TYPE = "includeTableType";
    public static final String RELATED_PROPERTY = "relatedProperty";

    /**
     * DEFAULT_ID and DEFAULT_CAPTION are fallback code and caption values offered to callers;
     * nothing in this class reads them.
     */
    public static final String DEFAULT_ID = "property";
    public static final String DEFAULT_CAPTION = "Property";
    public static final String APPLY_PREVIOUS_VALUE = "applyPreviousValue";
    public static final String FILTER_SCRIPT = "filterScript";

    private TemplatePropertyType propertyType;
    private String code;
    private String caption;
    private String defaultValue;
    private String filterScript;
    private Object value;
    private boolean required;
    private boolean advanced;
    /**
     * On by default, unlike the other two flags, which start false.
     */
    private boolean applyPreviousValue = true;

    private String hierarchicalProperty;
    /**
     * A LinkedHashSet, so options keep the order they were added in and duplicates collapse.
     */
    private Set<String> options = new LinkedHashSet<>();
    private String relatedProperty;

    /**
     * Leaves value, default, filter script and related properties null and options empty; both
     * flags other than applyPreviousValue start false.
     */
    public TemplateProperty(TemplatePropertyType propertyType, String code, String caption) {
        this.propertyType = propertyType;
        this.code = code;
        this.caption = caption;
    }

    /**
     * Builds a full copy through copyFrom; the copy gets its own option set, so adding options to
     * one does not change the other.
     */
    public TemplateProperty(TemplateProperty source) {
        copyFrom(source);
    }

    /**
     * Every field is copied by reference except options, which are wrapped in a new LinkedHashSet;
     * a mutable value object therefore stays shared, and a source with null options throws
     * NullPointerException.
     */
    private void copyFrom(TemplateProperty source) {
        setPropertyType(source.getPropertyType());
        setCode(source.getCode());
        setCaption(source.getCaption());
        setDefaultValue(source.getDefaultValue());
        setFilterScript(source.getFilterScript());
        setValue(source.getValue());
        setRequired(source.isRequired());
        setApplyPreviousValue(source.isApplyPreviousValue());
        setAdvanced(source.isAdvanced());
        setRelatedProperty(source.getRelatedProperty());
        setHierarchicalProperty(source.getHierarchicalProperty());

        setOptions(new LinkedHashSet<>(source.getOptions()));
    }

    public TemplatePropertyType getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(TemplatePropertyType propertyType) {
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

    /**
     * Stores the given set itself, which may be of any Set type and loses the ordering guarantee
     * if it is not ordered.
     */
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

    /**
     * Returns the code, so it may be null.
     */
    @Override
    public String toString() {
        return code;
    }
}
