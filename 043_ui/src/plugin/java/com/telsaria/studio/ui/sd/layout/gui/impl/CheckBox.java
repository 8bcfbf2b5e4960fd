/*
 * Keeps the designer's model properties for a checkbox while extending the live Vaadin checkbox.
 * The enabled and visible flags, the caption in ModelHelper's short form, the alignment (through
 * ComponentHelper) and the expand ratio (through a parent ordered layout) reach the widget. The
 * property, datasource, data container, editable flag, icon, style name and css are only stored
 * for their getters.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.Editable;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Design-time checkbox bound by property and datasource names, with a caption, description and
 * icon.
 */
@VaadinComponent(com.vaadin.ui.CheckBox.class)
@DisplayName("checkBox")
public class CheckBox extends com.vaadin.ui.CheckBox implements AttributeDataAware, GuiComponent, GuiComponent.Editable, GuiComponent.HasCaption, GuiComponent.HasDescription, GuiComponent.HasIcon {

    /**
     * Name of the bound attribute as given in the model; null until setProperty is called.
     */
    private String property;

    private String datasource;

    /**
     * Starts true and is never compared with, or copied to, the widget's read-only state.
     */
    private boolean editable = true;

    private String id;

    private InheritanceState inheritanceState;

    /**
     * Starts empty, so the getter returns null only after setInheritanceMap(null). The setter
     * keeps the caller's map itself, not a copy.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private UUID internalId;

    private boolean componentEnabled = true;

    private boolean componentVisible = true;

    /**
     * Only recorded; setComponentStyleName never adds it to the widget as a Vaadin style name.
     */
    private String componentStyleName;

    /**
     * Full caption as written in the model; getComponentCaption returns this rather than the
     * shortened text the widget shows.
     */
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
    public void setComponentEnabled(boolean isComponentEnabled) {
        this.componentEnabled = isComponentEnabled;
        // Keeps the stored flag and the live Vaadin enabled state in step.
        setEnabled(isComponentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean isComponentVisible) {
        this.componentVisible = isComponentVisible;
        // Keeps the stored flag and the live Vaadin visibility in step.
        setVisible(isComponentVisible);
    }

    @Override
    public String getProperty() {
        return property;
    }

    @Override
    public void setProperty(String property) {
        // Stored only; nothing in this class binds the checkbox to the property.
        this.property = property;
    }

    @Override
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        // Stored only; nothing in this class reads from the datasource.
        this.datasource = datasource;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean isEditable) {
        // Only the flag changes; the Vaadin checkbox's read-only state is left as it was.
        this.editable = isEditable;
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
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String caption) {
        this.componentCaption = caption;
        // The full caption is kept in the field, while the checkbox shows ModelHelper's shortened
        // form.
        setCaption(ModelHelper.shortCaption(caption));
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String iconString) {
        // Stored only; the icon is never applied to the Vaadin checkbox here.
        this.icon = iconString;
    }

    /**
     * Name of a data container, held beside datasource as plain text with no effect on the widget.
     */
    private String dataContainer;

    @Override
    public String getDataContainer() {
        return dataContainer;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
    }

    private String css;
    /**
     * Starts at TOP_LEFT; getAlign reports this field rather than the alignment held by the parent
     * layout.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    private float boxExpandRatio;

    @Override
    public String getCss() {
        return css;
    }

    @Override
    public void setCss(String css) {
        this.css = css;
    }

    @Override
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // The field is written before the helper call, so getAlign returns the new value whatever
        // the helper does with it.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        // With no parent yet, or a parent that is not an ordered layout, only the field changes.
        // No method here reapplies the ratio once the checkbox is added to a layout.
        this.boxExpandRatio = boxExpandRatio;
        // Applied only when the parent is an ordered layout, as the plug-in's DateField does.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // A constant name that does not follow this designer class's own package.
        return "com.telsaria.cuba.gui.components.CheckBox";
    }
}
