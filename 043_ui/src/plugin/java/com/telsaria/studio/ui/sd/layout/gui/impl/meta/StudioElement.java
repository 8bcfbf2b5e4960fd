/*
 * Hidden meta component for a nested XML element that itself acts as a StudioComponent container.
 * It stores XML naming, a documentation link, a default property, a class name, an icon,
 * inheritance state and property values. Through the inherited canContain it accepts as children
 * only StudioElement instances whose class name was registered via addAcceptedElementClass. The
 * value it shows in place of an id comes from its own id property when that is a non-blank string,
 * and otherwise from its XML name.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioElement extends EditableVerticalLayout implements
        IdNotSupported,
        StudioComponent {

    private String xmlName;
    private String xmlns;
    private String xmlnsPrefix;
    private String documentationURL;
    private String defaultProperty;
    private Icon studioIcon;

    /**
     * Live set consulted by the default canContain; while empty, no element can be nested.
     */
    private Set<String> acceptedElementClasses = new HashSet<>();

    private InheritanceState inheritanceState;
    /**
     * Replaced wholesale by setInheritanceMap; the getter returns the stored map itself, so edits
     * made by callers change this element's state.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private String classQualifiedName;

    /**
     * Property name to stored value; filled by setPropertyValue and read back by
     * getInsteadOfIdValue for the id property.
     */
    private Map<String, PropertyValue> propertyValues = new HashMap<>();

    public StudioElement(String xmlName, String xmlns, String xmlnsPrefix, String documentationURL, String defaultProperty, String classQualifiedName) {
        this.xmlName = xmlName;
        this.xmlns = xmlns;
        this.xmlnsPrefix = xmlnsPrefix;
        this.documentationURL = documentationURL;
        this.defaultProperty = defaultProperty;
        this.classQualifiedName = classQualifiedName;

        // Not rendered on the canvas.
        setVisible(false);
    }

    @Override
    public String getClassQualifiedName() {
        return classQualifiedName;
    }

    @Override
    public Icon getStudioIcon() {
        return studioIcon;
    }

    @Override
    public void setStudioIcon(Icon studioIcon) {
        this.studioIcon = studioIcon;
    }

    @Override
    public void addAcceptedElementClass(String elementClass) {
        acceptedElementClasses.add(elementClass);
    }

    @Override
    public Set<String> getAcceptedElementClasses() {
        return acceptedElementClasses;
    }

    @Override
    public String getXmlName() {
        return xmlName;
    }

    @Nullable
    @Override
    public String getXmlns() {
        return xmlns;
    }

    @Nullable
    @Override
    public String getXmlnsPrefix() {
        return xmlnsPrefix;
    }

    @Nullable
    @Override
    public String getDocumentationURL() {
        return documentationURL;
    }

    @Override
    public String getDefaultProperty() {
        return defaultProperty;
    }

    @Override
    public void setPropertyValue(StudioProperty property, Object value) {
        propertyValues.put(property.getProperty(), PropertyValue.create(property.getPropertyType(), value));
    }

    @NotNull
    @Override
    public PropertyValue getPropertyValue(String propertyName) {
        // Absent names give EMPTY, so callers such as getInsteadOfIdValue need no null check.
        return propertyValues.getOrDefault(propertyName, EMPTY);
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public String getInsteadOfIdValue() {
        PropertyValue idPropertyValue = getPropertyValue("id");
        Object value = idPropertyValue.getValue();
        // Only a non-blank String is used: an id of okButton is returned, while a whitespace-only
        // value or a non-String such as 42 falls back to the XML name.
        if (value instanceof String
                && StringUtils.isNotBlank((String) value)) {

            return (String) value;
        }

        return xmlName;
    }
}
