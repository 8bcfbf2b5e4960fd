/*
 * Holds the designer-side metadata of a facet element: its XML name, namespace and prefix,
 * documentation link, default property and the class name reported by getClassQualifiedName, all
 * fixed by the constructor. Identity, icon and inheritance state stay null until their setters
 * run. Property values sit in a map keyed by property name, and a read of a name that was never
 * set returns the EMPTY constant instead of null. The class extends a vertical layout, but adds no
 * children and does not override canContain.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Facet;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioFacet extends EditableVerticalLayout implements NoGuiComponent, StudioComponent, Facet {

    /**
     * The constructor does not assign componentId or internalId, so both read back as null until
     * setComponentId and setInternalId are called.
     */
    private String componentId;
    private UUID internalId;

    private String xmlName;
    private String xmlns;
    private String xmlnsPrefix;
    private String documentationURL;

    private String defaultProperty;
    private Icon studioIcon;

    /**
     * Holds the fully qualified class names added through addAcceptedElementClass. Because it is a
     * HashSet, adding the same name twice keeps a single entry. This class only stores the set and
     * never consults it itself.
     */
    private Set<String> acceptedElementClasses = new HashSet<>();

    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, but setInheritanceMap keeps the caller's map object itself, so later
     * edits made through either reference are shared.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private String facetClassFqn;

    /**
     * Keyed by StudioProperty.getProperty(). Setting a name a second time replaces the earlier
     * PropertyValue, so only the latest value survives.
     */
    private Map<String, PropertyValue> propertyValues = new HashMap<>();

    public StudioFacet(String xmlName, String xmlns, String xmlnsPrefix, String documentationURL,
                       String defaultProperty, String facetClassFqn) {
        this.xmlName = xmlName;
        this.xmlns = xmlns;
        this.xmlnsPrefix = xmlnsPrefix;
        this.documentationURL = documentationURL;
        this.defaultProperty = defaultProperty;
        this.facetClassFqn = facetClassFqn;

    }

    @Override
    public String getClassQualifiedName() {
        // Answers with facetClassFqn, the last constructor argument, rather than with the Java
        // class of this object.
        return facetClassFqn;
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
        // Returns the live field rather than a copy, so a caller that adds to the returned set
        // changes what this facet reports afterwards.
        return acceptedElementClasses;
    }

    @Override
    public void setPropertyValue(StudioProperty property, Object value) {
        // PropertyValue.create pairs the raw value with the property's declared type before
        // storing it. Both the name and the type are read from the StudioProperty argument, so it
        // must not be null.
        propertyValues.put(property.getProperty(), PropertyValue.create(property.getPropertyType(), value));
    }

    @NotNull
    @Override
    public PropertyValue getPropertyValue(String name) {
        // For a name never set, for example "caption" before any setPropertyValue call, the shared
        // EMPTY value comes back, which keeps the NotNull contract.
        return propertyValues.getOrDefault(name, EMPTY);
    }

    @Override
    public String getComponentId() {
        return componentId;
    }

    @Override
    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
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
        // Keeps the given map as it is, so a null argument leaves getInheritanceMap returning
        // null.
        this.inheritanceMap = inheritanceMap;
    }
}
