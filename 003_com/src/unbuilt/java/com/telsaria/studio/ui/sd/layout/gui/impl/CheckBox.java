/*
 * Makes a Vaadin check box usable as a layout-designer component by storing the designer's
 * settings next to the widget. It keeps the data binding (datasource and property), the component
 * id, the internal UUID, the inheritance state and the style, caption and icon strings. Only three
 * setters reach the Vaadin widget: enabled and visible copy their flag to it, and the caption
 * setter shows a localized caption. Every other setter just stores its value for the designer to
 * read back.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.CheckBox.class)
@DisplayName("checkBox")
public class CheckBox extends com.vaadin.ui.CheckBox
        implements AttributeDataAware, GuiComponent, GuiComponent.Editable, GuiComponent.HasCaption,
        GuiComponent.HasContextHelp, GuiComponent.HasDescription, GuiComponent.HasIcon, GuiComponent.HasTabIndex {

    private String property;
    private String datasource;
    /**
     * Starts as true and is only stored, so the rendered check box does not become read-only when
     * this is false.
     */
    private boolean editable = true;

    private String id;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, so the getter returns a usable map until a caller replaces it
     * through the setter.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    /**
     * Both flags start true and are kept apart from Vaadin's own state, so the getters report the
     * designer value even if setEnabled or setVisible is called directly.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;

    private String componentStyleName;
    private String componentCaption;
    private String icon;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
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
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Copies the flag to the widget so the rendered check box follows the designer setting.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        setVisible(componentVisible);
    }

    @Override
    public String getProperty() {
        return property;
    }

    @Override
    public void setProperty(String property) {
        this.property = property;
    }

    @Override
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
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
        // Stores the caller's map reference, so later changes the caller makes to that map show up
        // here.
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;

        // The raw caption stays in the field while the displayed text is worked out by ModelHelper
        // from it and from getData() at this moment. Data set after this call does not change the
        // caption until the caption is set again.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        // Kept only as a string, and no Vaadin icon is set from it.
        this.icon = icon;
    }
}
