/*
 * Bundles the metadata for one designer property: its name, a default value as text, the owning
 * component class, caption, description, XML namespace, prefix and element, required and action
 * flags, a type parameter and validators. The typed property classes in this package take an
 * instance of it in their constructors. Every field is final and set once in the constructor, and
 * each getter returns its field without conversion. Turning the text default into a typed value
 * happens in the property classes, not here.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;

import java.util.List;

public class StudioPropertyInfo {
    private final String propertyName;
    /**
     * Held as raw text; the integer, long, double and date properties cast their inherited default
     * to String and parse it themselves.
     */
    private final String defaultValue;
    private final String componentClassFqn;
    private final String caption;
    private final String description;
    /**
     * Namespace, prefix and element name are only stored and returned here; nothing in this class
     * combines or checks them.
     */
    private final String xmlns;
    private final String xmlnsPrefix;
    private final String xmlElement;
    private final boolean required;
    private final boolean actionProperty;
    private final String typeParameter;
    /**
     * The list reference is stored as given, so a caller changing its list later changes what
     * getPropertyValidators returns.
     */
    private final List<SdValidator> propertyValidators;

    public StudioPropertyInfo(String propertyName,
                              String defaultValue,
                              String componentClassFqn,
                              String caption,
                              String description,
                              String xmlns,
                              String xmlnsPrefix,
                              String xmlElement,
                              boolean required,
                              boolean actionProperty,
                              String typeParameter,
                              List<SdValidator> propertyValidators) {
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
        this.componentClassFqn = componentClassFqn;
        this.caption = caption;
        this.description = description;
        this.xmlns = xmlns;
        this.xmlnsPrefix = xmlnsPrefix;
        this.xmlElement = xmlElement;
        this.required = required;
        this.actionProperty = actionProperty;
        this.typeParameter = typeParameter;
        this.propertyValidators = propertyValidators;
    }

    public String getPropertyName() {
        return propertyName;
    }
    public String getDefaultValue() {
        return defaultValue;
    }
    public String getComponentClassFqn() {
        return componentClassFqn;
    }
    public String getCaption() {
        return caption;
    }
    public String getDescription() {
        return description;
    }
    public String getXmlns() {
        return xmlns;
    }
    public String getXmlnsPrefix() {
        return xmlnsPrefix;
    }
    public String getXmlElement() {
        return xmlElement;
    }
    public boolean isRequired() {
        return required;
    }
    public boolean isActionProperty() {
        return actionProperty;
    }
    public String getTypeParameter() {
        return typeParameter;
    }
    public List<SdValidator> getPropertyValidators() {
        return propertyValidators;
    }
}
