/*
 * Mutable holder for one template property: its kind, code, caption, current and default values,
 * flags, an ordered option set and dependency set, and the step and template it belongs to. The
 * copy constructor goes through copyFrom, which transfers a fixed subset of fields and gives the
 * copy its own options set. The nested PropertyType enum lists the property kinds. Some kinds are
 * tied to one CommonTemplate.TemplateType, and forTemplateType filters on that tie. findById
 * resolves a kind from its string id.
 */
package com.telsaria.studio.backend.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class TemplateProperty {

    /**
     * These string keys are declared for use elsewhere; no method of this class reads any of them.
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

    public static final String STEP_ID = "step";
    public static final String DEFAULT_ID = "property";
    public static final String DEFAULT_CAPTION = "Property";

    public static final String APPLY_PREVIOUS_VALUE = "applyPreviousValue";
    public static final String FILTER_SCRIPT = "filterScript";
    public static final String SOURCE_NAME = "sourceName";
    public static final String DYNAMIC = "dynamic";
    public static final String VISIBLE = "visible";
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
    private Object value;
    private boolean required;
    private boolean dynamic;
    private boolean visible;
    /**
     * The insertion-ordered set keeps dependencies in the order they were added and drops
     * duplicates. It starts empty rather than null, but the setter accepts any set.
     */
    private Set<String> dependencyProperties = new LinkedHashSet<>();

    private String valueTemplate;

    private boolean advanced;

    /**
     * applyPreviousValue is the only boolean field that starts as true. The others start false, so
     * a freshly constructed property has it enabled.
     */
    private boolean applyPreviousValue = true;

    private String hierarchicalProperty;

    private Set<String> options = new LinkedHashSet<>();

    private boolean hide = false;

    private boolean preferencesProperty;

    private String relatedProperty;

    /**
     * step and template are shared references, not owned copies. The copy constructor hands the
     * same instances to the new object.
     */
    private TemplateStep step;
    private CommonTemplate template;

    /**
     * Only the five given fields are set. value stays null, the boolean flags keep their initial
     * values, and options and dependencyProperties start as empty sets.
     */
    public TemplateProperty(PropertyType propertyType, String code, String caption, TemplateStep step, CommonTemplate template) {
        this.propertyType = propertyType;
        this.code = code;
        this.caption = caption;
        this.step = step;
        this.template = template;
    }

    public TemplateProperty(TemplateProperty property) {
        copyFrom(property);
    }

    public CommonTemplate getTemplate() {
        return template;
    }

    public void setTemplate(CommonTemplate template) {
        this.template = template;
    }

    public String getValueTemplate() {
        return valueTemplate;
    }

    public void setValueTemplate(String valueTemplate) {
        this.valueTemplate = valueTemplate;
    }

    /**
     * Each field is copied through its setter. options becomes a new LinkedHashSet, so adding an
     * option to the copy leaves the source untouched, while value, step and template still point
     * at the same objects. dynamic, sourceName, group, valueTemplate, hide, preferencesProperty
     * and dependencyProperties are not transferred and keep their initial values in the copy.
     */
    private void copyFrom(TemplateProperty property) {
        setPropertyType(property.getPropertyType());
        setCode(property.getCode());
        setCaption(property.getCaption());
        setDefaultValue(property.getDefaultValue());
        setFilterScript(property.getFilterScript());
        setValue(property.getValue());
        setRequired(property.isRequired());
        setVisible(property.isVisible());
        setApplyPreviousValue(property.isApplyPreviousValue());
        setAdvanced(property.isAdvanced());
        setRelatedProperty(property.getRelatedProperty());
        setHierarchicalProperty(property.getHierarchicalProperty());
        // Building the new set from the source's options throws NullPointerException if that
        // source set was replaced with null.
        setOptions(new LinkedHashSet<>(property.getOptions()));
        setStep(property.getStep());
        setTemplate(property.getTemplate());
    }

    public PropertyType getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(PropertyType propertyType) {
        this.propertyType = propertyType;
    }

    /**
     * Groups the three name-producing kinds. A null propertyType gives false.
     */
    public boolean isFileNameProperty() {
        return propertyType == PropertyType.FILE_NAME
                || propertyType == PropertyType.CLASS_NAME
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
     * Stays null until setValue is called. The type is Object, so callers must cast according to
     * propertyType.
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
        return options;
    }

    /**
     * Stores the given set itself rather than a copy, so later changes made through the caller's
     * reference show up here.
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

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Set<String> getDependencyProperties() {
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

    /**
     * Returns only the code, which is null if none was given.
     */
    @Override
    public String toString() {
        return code;
    }

    public TemplateStep getStep() {
        return step;
    }

    public void setStep(TemplateStep step) {
        this.step = step;
    }

    /**
     * Each constant carries a string id equal to its own name. Constants built with the
     * one-argument constructor have a null templateType.
     */
    public enum PropertyType {

        ENTITY("ENTITY"),
        VIEW("VIEW"),
        VIEW_COMPONENT("VIEW_COMPONENT"),
        STRING("STRING"),
        BOOLEAN("BOOLEAN"),
        INTEGER("INTEGER"),
        OPTION("OPTION"),
        MULTI_OPTION("MULTI_OPTION"),
        PX_SIZE("PX_SIZE"),
        TABLE_TYPE("TABLE_TYPE"),
        HIERARCHICAL_PROPERTY("HIERARCHICAL_PROPERTY"),
        FILE_NAME("FILE_NAME"),
        CLASS_NAME("CLASS_NAME"),
        DESCRIPTOR_NAME("DESCRIPTOR_NAME"),
        SCREEN_ID("SCREEN_ID"),
        /**
         * The second argument ties this kind to one template type; forTemplateType leaves it out
         * for any other type.
         */
        SCREEN("SCREEN", CommonTemplate.TemplateType.SCREEN),
        AGENT_TYPE("AGENT_TYPE", CommonTemplate.TemplateType.SCREEN),
        MENU_ITEM("MENU_ITEM", CommonTemplate.TemplateType.SCREEN),
        POLYMER_COMPONENT_NAME("POLYMER_COMPONENT_NAME", CommonTemplate.TemplateType.FRONT_COMPONENT),
        REST_QUERY("REST_QUERY", CommonTemplate.TemplateType.FRONT_COMPONENT),
        REST_SERVICE_METHOD("REST_SERVICE_METHOD", CommonTemplate.TemplateType.FRONT_COMPONENT);

        private String id;
        private CommonTemplate.TemplateType templateType;

        PropertyType(String id) {
            this.id = id;
        }

        /**
         * A null templateType here has the same effect as the one-argument constructor.
         */
        PropertyType(String id, @javax.annotation.Nullable CommonTemplate.TemplateType templateType) {
            this.id = id;
            this.templateType = templateType;
        }

        /**
         * Linear scan over values() comparing ids with Objects.equals. An unknown id returns null,
         * and so does a null id, because every constant has a non-null id.
         */
        public static PropertyType findById(String id) {
            for (PropertyType type : values()) {
                if (Objects.equals(type.getId(), id)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Keeps the kinds with no template type plus those whose type matches, in declaration
         * order. For example, SCREEN gives the 15 untied kinds followed by SCREEN, AGENT_TYPE and
         * MENU_ITEM, 18 in all. A null argument gives only the 15 untied kinds.
         */
        public static List<PropertyType> forTemplateType(CommonTemplate.TemplateType templateType) {
            List<PropertyType> propertyTypes = new ArrayList<>();
            for (PropertyType propertyType : values()) {
                if (propertyType.templateType == null
                        || propertyType.templateType == templateType) {
                    propertyTypes.add(propertyType);
                }
            }
            return propertyTypes;
        }

        public String getId() {
            return id;
        }

        public boolean isOption() {
            return this == OPTION || this == MULTI_OPTION;
        }

        public boolean isOnlyOne() {
            return this == AGENT_TYPE || this == MENU_ITEM;
        }
    }
}
