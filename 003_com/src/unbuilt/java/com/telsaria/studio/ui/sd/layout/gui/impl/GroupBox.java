/*
 * Provides a vertical group-box element for the layout designer. It keeps a model-side copy of
 * every property: id, internal UUID, style name, caption, icon, collapse and panel flags, settings
 * flag and inheritance data. The enabled and visible setters also push their value onto the Vaadin
 * layout, and the caption setter shows a localized form of the caption. getOwnComponents picks the
 * GuiComponent children out of the inherited child list, so tree walkers see only designer
 * elements. initialize widens the box to its parent once it is created.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Container.ExpandingVertically;
import com.telsaria.studio.ui.sd.layout.gui.Container.Spacing;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GroupBoxLayout;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasSettings;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(VerticalLayout.class)
@DisplayName("groupBox")
public class GroupBox extends EditableVerticalLayout implements ExpandingVertically, Spacing, GroupBoxLayout, GuiComponent, HasCaption, HasDescription, HasIcon64, HasSettings, Initializable {

    /**
     * Model id, returned by getComponentId; it is kept in this field and not passed to Vaadin's
     * own setId.
     */
    private String id;
    /**
     * The collapse flags are only stored and returned; nothing in this class reads them to change
     * the layout.
     */
    private boolean collapsable;
    private boolean collapsed;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map so the getter returns a map before setInheritanceMap runs; the setter
     * swaps the reference, and the getter hands out this live map, so a caller's changes land
     * here.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private UUID internalId;
    /**
     * Enabled and visible default to true, matching a fresh Vaadin component; their setters below
     * keep each flag in step with setEnabled and setVisible.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private boolean settingsEnabled = true;

    private String componentStyleName;
    private String componentCaption;

    private boolean showAsPanel;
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
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID uuid) {
        this.internalId = uuid;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Mirrors the model flag onto the Vaadin component so the canvas shows it;
        // isComponentEnabled still reads the field, not isEnabled.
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
    public boolean isSettingsEnabled() {
        return settingsEnabled;
    }

    @Override
    public void setSettingsEnabled(boolean settingsEnabled) {
        this.settingsEnabled = settingsEnabled;
    }

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        // Builds a new list on each call from the inherited child list, in child order, leaving
        // out children that are not GuiComponent; changing the returned list does not add or
        // remove children.
        List<GuiComponent> ownComponents = new ArrayList<>();
        for (Component component : this.components) {
            if (component instanceof GuiComponent) {
                ownComponents.add((GuiComponent) component);
            }
        }
        return ownComponents;
    }

    @Override
    public boolean isCollapsable() {
        return collapsable;
    }

    @Override
    public void setCollapsable(boolean collapsable) {
        this.collapsable = collapsable;
    }

    @Override
    public boolean isCollapsed() {
        return collapsed;
    }

    @Override
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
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
    public boolean isShowAsPanel() {
        return showAsPanel;
    }

    @Override
    public void setShowAsPanel(boolean value) {
        showAsPanel = value;
    }

    @Override
    public void initialize() {
        // Sets only the width, to 100% of the parent; height is left as it is.
        setWidth("100%");
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String caption) {
        this.componentCaption = caption;
        // The raw caption stays in the field for the model, while the Vaadin caption gets the
        // value of ModelHelper.captionLocalized for that caption and this component's data object;
        // so getComponentCaption returns what was passed in, which may differ from what the canvas
        // shows.
        this.setCaption(ModelHelper.captionLocalized(caption, getData()));
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String iconString) {
        this.icon = iconString;
    }
}
