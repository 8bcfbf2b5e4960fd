/*
 * Serves as a horizontal container in the layout designer. It records which element classes may be
 * placed inside it and enforces that through canContain. It also stores the same metadata,
 * identity, inheritance state and typed property values as the other designer components. Metadata
 * is fixed in the constructor, and the layout margin is switched on there.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.layouts.EditableHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.vaadin.ui.Component;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioFlowContainer extends EditableHorizontalLayout implements StudioGuiComponent {
    /**
     * componentId and internalId are not set by the constructor, so both remain null until their
     * setters are called.
     */
    private String componentId;
    private UUID internalId;

    private String xmlName;
    private String xmlns;
    private String xmlnsPrefix;
    private String documentationURL;

    private String defaultProperty;
    private String classQualifiedName;
    private Icon studioIcon;

    /**
     * Keyed by property name. Setting a name again replaces the stored PropertyValue.
     */
    private Map<String, PropertyValue> propertyValues = new HashMap<>();

    private InheritanceState inheritanceState;
    /**
     * Starts empty. setInheritanceMap swaps in the caller's map object, so edits made through
     * either reference are shared.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    /**
     * Drives canContain. While the set is empty, no StudioElement is accepted as a child.
     */
    private Set<String> acceptedElementClasses = new HashSet<>();

    public StudioFlowContainer(String xmlName, String xmlns, String xmlnsPrefix, String documentationURL,
                               String defaultProperty, String classQualifiedName) {
        this.xmlName = xmlName;
        this.xmlns = xmlns;
        this.xmlnsPrefix = xmlnsPrefix;
        this.documentationURL = documentationURL;
        this.defaultProperty = defaultProperty;
        this.classQualifiedName = classQualifiedName;

        // Vaadin's setMargin(true) turns on the margin on all four sides of the layout.
        setMargin(true);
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
    public String getClassQualifiedName() {
        return classQualifiedName;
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
    public void setPropertyValue(StudioProperty property, Object value) {
        // Wraps the value with the property's type through PropertyValue.create, then stores it
        // under the property name.
        propertyValues.put(property.getProperty(), PropertyValue.create(property.getPropertyType(), value));
    }

    @NotNull
    @Override
    public PropertyValue getPropertyValue(String name) {
        // A name that was never set returns EMPTY, so callers never receive null.
        return propertyValues.getOrDefault(name, EMPTY);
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
    public void addAcceptedElementClass(String elementClass) {
        acceptedElementClasses.add(elementClass);
    }

    @Override
    public Set<String> getAcceptedElementClasses() {
        // Hands out the live field, so adding a name through the returned set widens what
        // canContain accepts.
        return acceptedElementClasses;
    }

    @Override
    public boolean canContain(Component component) {
        // Only StudioElement children are checked, by their class name. With {"a.B"} accepted, an
        // element whose name is "a.B" passes and one whose name is "a.C" is refused.
        if (component instanceof StudioElement) {
            return getAcceptedElementClasses().contains(((StudioElement) component).getClassQualifiedName());
        } else {
            // A component that is not a StudioElement is accepted without consulting the set.
            return true;
        }
    }
}
