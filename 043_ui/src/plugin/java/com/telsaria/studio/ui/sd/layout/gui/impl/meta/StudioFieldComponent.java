/*
 * Represents a field in the layout designer: a vertical layout whose visible content is a text
 * field filling its whole area, together with the same stored metadata, identity and inheritance
 * state as the other designer components. Metadata is fixed in the constructor, while identifiers,
 * icon and inheritance state are set later. Setting the caption, or the bound property, also
 * pushes the caption into the display through ModelHelper.setCaptionLocalized. setName writes text
 * straight into the field and leaves the stored property values untouched.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalTextField;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioFieldComponent extends EditableVerticalLayout implements StudioGuiComponent {

    private String componentId;
    private UUID internalId;
    /**
     * Created once in the constructor and never replaced. setName writes into it, and no other
     * member of this class reads it.
     */
    private InternalTextField internalTextField;

    private String xmlName;
    private String xmlns;
    private String xmlnsPrefix;
    private String documentationURL;

    private String defaultProperty;
    private String classQualifiedName;
    private Icon studioIcon;

    /**
     * Keyed by property name, and a later set for the same name overwrites the earlier one. The
     * caption refresh in setPropertyValue reads back from this map.
     */
    private Map<String, PropertyValue> propertyValues = new HashMap<>();

    private InheritanceState inheritanceState;
    /**
     * Starts empty. setInheritanceMap replaces it with the caller's own map object, which is not
     * copied.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    /**
     * Only stored and returned here. Duplicate names collapse into a single entry because the
     * field is a HashSet.
     */
    private Set<String> acceptedElementClasses = new HashSet<>();

    public StudioFieldComponent(String xmlName, String xmlns, String xmlnsPrefix,
                                String documentationURL, String defaultProperty, String classQualifiedName) {
        this.xmlName = xmlName;
        this.xmlns = xmlns;
        this.xmlnsPrefix = xmlnsPrefix;
        this.documentationURL = documentationURL;
        this.defaultProperty = defaultProperty;
        this.classQualifiedName = classQualifiedName;

        // The text field is the only child this class adds. setSizeFull stretches it to the full
        // width and height of the layout.
        internalTextField = new InternalTextField();
        addComponent(internalTextField);
        internalTextField.setSizeFull();
    }

    @Override
    public String getClassQualifiedName() {
        return classQualifiedName;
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

    public void setName(String name) {
        // Changes only the shown text. Nothing is written to propertyValues, so getPropertyValue
        // does not reflect the name set here.
        internalTextField.setValue(name);
    }

    @Override
    public void setPropertyValue(StudioProperty property, Object value) {
        // The value is stored before the caption checks below, so the second branch reads a map
        // that already includes this call's value.
        propertyValues.put(property.getProperty(), PropertyValue.create(property.getPropertyType(), value));

        // The caption value is cast to String before ModelHelper gets it, so it must be a String
        // or null. For example, "caption" of type LOCALIZED_STRING with "Name" passes "Name" on to
        // the display. A "caption" property of any other type is only stored.
        if ("caption".equals(property.getProperty()) && property.getPropertyType() == StudioPropertyType.LOCALIZED_STRING) {
            ModelHelper.setCaptionLocalized((String) value, this);
        } else if ("property".equals(property.getProperty()) && (property.getPropertyType() == StudioPropertyType.PROPERTY_PATH_REF || property.getPropertyType() == StudioPropertyType.PROPERTY_REF)) {
            // a bound property changed, so the caption is shown again from its stored value
            ModelHelper.setCaptionLocalized((String) getPropertyValue("caption").getValue(), this);
        }
    }

    @NotNull
    @Override
    public PropertyValue getPropertyValue(String name) {
        // A name that was never set yields the EMPTY constant instead of null.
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
        // Returns the live set, not a copy, so additions made through it are kept by this
        // component.
        return acceptedElementClasses;
    }
}
