/*
 * Visible canvas box for a studio component: a margined vertical layout centring a one-column grid
 * whose lower cell holds a name label and whose upper cell receives an icon from setCanvasIcon.
 * The label starts hidden and reads the component id, or the XML name when the id is blank; only a
 * LARGE icon reveals it. Unlike the meta components in this package, it is not hidden on
 * construction. Besides the display it keeps XML metadata, property values, inheritance state and
 * a set of accepted element classes, mirroring StudioElement.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalGridLayout;
import com.telsaria.studio.ui.sd.layout.components.InternalImage;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.vaadin.server.Resource;
import com.vaadin.ui.Alignment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioBoxComponent extends EditableVerticalLayout implements
        StudioGuiComponent {

    /**
     * Applied to both width and height in setCanvasIcon, so the icon is always square.
     */
    public static final String ICON_SIZE_LARGE = "64px";
    public static final String ICON_SIZE_SMALL = "24px";

    private String componentId;
    private UUID internalId;

    /**
     * Grid with the icon in cell (0, 0) and the label in cell (0, 1).
     */
    private InternalGridLayout presentation;
    /**
     * Replaced on each setCanvasIcon call; null until the first one.
     */
    private InternalImage canvasIcon;
    private InternalLabel label;

    private String xmlName;
    private String xmlns;
    private String xmlnsPrefix;
    private String documentationURL;
    private String defaultProperty;
    private String classQualifiedName;
    private Icon studioIcon;

    /**
     * Keyed by property name; a later set for the same name overwrites the earlier value.
     */
    private Map<String, PropertyValue> propertyValues = new HashMap<>();

    private InheritanceState inheritanceState;
    /**
     * Held by reference: setInheritanceMap swaps in the caller's map and getInheritanceMap hands
     * out the live one.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    /**
     * Live set read by the inherited canContain check; duplicate class names collapse into one
     * entry.
     */
    private Set<String> acceptedElementClasses = new HashSet<>();

    public StudioBoxComponent(String xmlName, String xmlns, String xmlnsPrefix, String documentationURL, String defaultProperty, String classQualifiedName) {
        this.xmlName = xmlName;
        this.xmlns = xmlns;
        this.xmlnsPrefix = xmlnsPrefix;
        this.documentationURL = documentationURL;
        this.defaultProperty = defaultProperty;
        this.classQualifiedName = classQualifiedName;

        setMargin(true);

        presentation = new InternalGridLayout(1, 2);
        // Undefined size makes the grid shrink to its contents, so the MIDDLE_CENTER alignment can
        // actually centre it inside the box.
        presentation.setSizeUndefined();
        addComponent(presentation);
        setComponentAlignment(presentation, Alignment.MIDDLE_CENTER);

        // The label text starts as the XML name and stays hidden until a LARGE canvas icon is set.
        label = new InternalLabel(xmlName);

        label.setSizeUndefined();
        label.setVisible(false);
        // Cell (0, 1); cell (0, 0) is left for the icon added by setCanvasIcon.
        presentation.addComponent(label, 0, 1);
        presentation.setComponentAlignment(label, Alignment.MIDDLE_CENTER);
    }

    @Override
    public String getComponentId() {
        return componentId;
    }

    @Override
    public void setComponentId(String componentId) {
        this.componentId = componentId;
        // Blank ids fall back to the XML name: a null, empty or whitespace-only id shows xmlName,
        // while an id such as btn1 is shown as is.
        label.setValue(StringUtils.isNotBlank(componentId) ? componentId : xmlName);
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
        // Stores a PropertyValue built from the property's type and the raw value under the
        // property's name, replacing any earlier entry.
        propertyValues.put(property.getProperty(), PropertyValue.create(property.getPropertyType(), value));
    }

    @NotNull
    @Override
    public PropertyValue getPropertyValue(String propertyName) {
        // Unknown names yield EMPTY rather than null, keeping the @NotNull contract.
        return propertyValues.getOrDefault(propertyName, EMPTY);
    }

    @Override
    public InheritanceState getInheritanceState() {
        // Null until setInheritanceState is called.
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
        return acceptedElementClasses;
    }

    public void setCanvasIcon(Resource resource, CanvasIconSize size) {
        canvasIcon = new InternalImage(resource);

        String iconSize;
        // LARGE also reveals the label; SMALL leaves its visibility as it was, so a label shown by
        // an earlier LARGE call stays visible.
        if (size == CanvasIconSize.LARGE) {
            iconSize = ICON_SIZE_LARGE;
            label.setVisible(true);
        } else if (size == CanvasIconSize.SMALL) {
            iconSize = ICON_SIZE_SMALL;
        } else {
            // The enum has only two values, so this branch is reached only for a null size and
            // leaves the grid untouched.
            return;
        }

        canvasIcon.setWidth(iconSize);
        canvasIcon.setHeight(iconSize);

        // Clearing cell (0, 0) first lets a repeat call replace the old icon rather than place a
        // second component on an occupied cell.
        presentation.removeComponent(0, 0);
        presentation.addComponent(canvasIcon, 0, 0);
        presentation.setComponentAlignment(canvasIcon, Alignment.MIDDLE_CENTER);
    }
}
