/*
 * Describes one input property of a template: its PropertyType, code, caption, default and current
 * value, flags, option set, and related and hierarchical property names. PropertyType lists the
 * kinds of property, some tied to one template type, and forTemplateType picks the kinds a given
 * template type may use. The copy constructor duplicates another property field by field and gives
 * the copy its own options set.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

public class TemplateProperty {
    /**
     * Most of these keys spell a field name below; INCLUDE_TABLE_TYPE, DEFAULT_ID and
     * DEFAULT_CAPTION do not.
     */
    public static final String PROPERTY_TYPE = "propertyType";
    public static final String CODE = "code";
    public static final String CAPTION = "caption";
    public static final String REQUIRED = "required";
    public static final String VALUE = "value";
    public static final String ADVANCED = "advanced";
    public static final String DEFAULT_VALUE = "defaultValue";
    public static final String INCLUDE_TABLE_TYPE = "includeTableType";
    public static final String RELATED_PROPERTY = "relatedProperty";
    public static final String DEFAULT_ID = "property";
    public static final String DEFAULT_CAPTION = "Property";
    public static final String APPLY_PREVIOUS_VALUE = "applyPreviousValue";
    public static final String FILTER_SCRIPT = "filterScript";

    public enum PropertyType {
        ENTITY("ENTITY"),
        VIEW("VIEW"),
        STRING("STRING"),
        BOOLEAN("BOOLEAN"),
        INTEGER("INTEGER"),
        OPTION("OPTION"),
        MULTI_OPTION("MULTI_OPTION"),
        PX_SIZE("PX_SIZE"),
        TABLE_TYPE("TABLE_TYPE"),
        SCREEN("SCREEN", CommonTemplate.TemplateType.SCREEN),
        AGENT_TYPE("AGENT_TYPE", CommonTemplate.TemplateType.SCREEN),
        MENU_ITEM("MENU_ITEM", CommonTemplate.TemplateType.SCREEN),
        POLYMER_COMPONENT_NAME("POLYMER_COMPONENT_NAME", CommonTemplate.TemplateType.POLYMER_COMPONENT),
        REST_QUERY("REST_QUERY", CommonTemplate.TemplateType.POLYMER_COMPONENT),
        REST_SERVICE_METHOD("REST_SERVICE_METHOD", CommonTemplate.TemplateType.POLYMER_COMPONENT);


        /**
         * For every constant, this equals the constant's own name.
         */
        private String id;
        /**
         * Null for kinds built with the one-argument constructor; forTemplateType treats null as
         * usable by every template type.
         */
        private CommonTemplate.TemplateType templateType;

        PropertyType(String id) {
            this.id = id;
        }

        PropertyType(String id, @javax.annotation.Nullable CommonTemplate.TemplateType templateType) {
            this.id = id;
            this.templateType = templateType;
        }

        public String getId() {
            return id;
        }

        /**
         * Linear search by id using Objects.equals; no constant has a null id, so a null or
         * unknown id returns null.
         */
        public static PropertyType findById(String id) {
            for (PropertyType propertyType: values()) {
                if (Objects.equals(propertyType.getId(), id)) {
                    return propertyType;
                }
            }
            return null;
        }

        public boolean isOption() {
            return this == OPTION || this == MULTI_OPTION;
        }

        public boolean hasRelatedProperty() {
            return this == VIEW || this == TABLE_TYPE;
        }

        public boolean isOnlyOne() {
            return this == AGENT_TYPE || this == MENU_ITEM;
        }

        /**
         * Keeps declaration order and returns a new list on each call. For example, SCREEN yields
         * the nine kinds with no template type (ENTITY through TABLE_TYPE) plus SCREEN, AGENT_TYPE
         * and MENU_ITEM, twelve in all, while POLYMER_COMPONENT yields the same nine plus its own
         * three.
         */
        public static List<PropertyType> forTemplateType(CommonTemplate.TemplateType templateType) {
            List<PropertyType> propTypes = new ArrayList<>();
            for (PropertyType type: values()) {
                if (type.templateType == null || type.templateType == templateType) {
                    propTypes.add(type);
                }
            }
            return propTypes;
        }
    }

    private PropertyType propertyType;
    private String code;
    private String caption;
    private String defaultValue;
    private String filterScript;
    /**
     * Untyped: its runtime class depends on the caller, and copies made by the copy constructor
     * share the same object.
     */
    private Object value;
    private boolean required;
    private boolean advanced;

    /**
     * Defaults to true, whereas required and advanced default to false.
     */
    private boolean applyPreviousValue = true;
    private String hierarchicalProperty;

    /**
     * A LinkedHashSet keeps options in insertion order and drops duplicates.
     */
    private Set<String> options = new LinkedHashSet<>();

    private String relatedProperty;

    public TemplateProperty(PropertyType propertyType, String code, String caption) {
        this.propertyType = propertyType;
        this.code = code;
        this.caption = caption;
    }

    public TemplateProperty(TemplateProperty other) {
        // Goes through the private copyFrom, so the copy starts with every field of other.
        copyFrom(other);
    }

    private void copyFrom(TemplateProperty other) {
        setPropertyType(other.getPropertyType());
        setCode(other.getCode());
        setCaption(other.getCaption());
        setDefaultValue(other.getDefaultValue());
        setFilterScript(other.getFilterScript());
        setValue(other.getValue());
        setRequired(other.isRequired());
        setApplyPreviousValue(other.isApplyPreviousValue());
        setAdvanced(other.isAdvanced());
        setRelatedProperty(other.getRelatedProperty());
        setHierarchicalProperty(other.getHierarchicalProperty());
        // Wraps the options in a new LinkedHashSet, so adding options to the copy leaves other's
        // set unchanged; other's options must be non-null here, which holds unless
        // setOptions(null) was called.
        setOptions(new LinkedHashSet<>(other.getOptions()));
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

    public void setOptions(Set<String> options) {
        // Stores the given set itself rather than a copy, so later changes made by the caller show
        // up here.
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
        // Returns the code, which may be null.
        return code;
    }
}
