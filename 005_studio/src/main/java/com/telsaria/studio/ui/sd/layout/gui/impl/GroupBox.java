/*
 * Vertical group box for the layout designer, built on the editable vertical layout. Enabled and
 * visible flags are stored and also applied to the Vaadin component, and the caption is stored raw
 * but shown in localized form. Collapsable, collapsed, show-as-panel, settings, icon and style
 * name are only stored here for other code to read. initialize gives the box full width.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GroupBoxLayout;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.VerticalLayout.class)
@DisplayName("groupBox")
public class GroupBox extends EditableVerticalLayout implements GuiComponent,
        Container.ExpandingVertically, GroupBoxLayout, Container.Spacing, Initializable, GuiComponent.HasSettings,
        GuiComponent.HasIcon64, GuiComponent.HasCaption, GuiComponent.HasDescription {

    private String id;
    /**
     * Collapsable and collapsed are independent flags; setting one does not change the other.
     */
    private boolean collapsable;
    private boolean collapsed;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;

    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    /**
     * Settings start enabled and are only stored and read back here.
     */
    private boolean settingsEnabled = true;
    private String componentStyleName;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String name) {
        componentStyleName = name;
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
        // Applies the flag to the Vaadin enabled state as well, so both stay equal when changed
        // through this method.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Same for visibility: the stored flag and the Vaadin state are set together.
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
        List<GuiComponent> list = new ArrayList<>();
        for (Component component : components){
            if (component instanceof  GuiComponent){
                list.add((GuiComponent) component);
            }
        }
        return list;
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
        // Only stored; this class does no collapsing on the Vaadin layout.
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

    private boolean showAsPanel;

    @Override
    public boolean isShowAsPanel() {
        return showAsPanel;
    }

    @Override
    public void setShowAsPanel(boolean showAsPanel) {
        this.showAsPanel = showAsPanel;
    }

    @Override
    public void initialize() {
        setWidth("100%");
    }

    private String componentCaption;

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
    }

    private String icon;

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }
}
