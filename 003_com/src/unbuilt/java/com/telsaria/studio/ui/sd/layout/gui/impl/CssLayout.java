/*
 * Acts as a designer container built on EditableVerticalLayout, registered against Vaadin's
 * VerticalLayout under the name "cssLayout". It reports as its own components those children that
 * are GuiComponents. When its parent is a Panel it sizes itself to fill it. Enabled and visible
 * flags are copied to the layout. Caption, icon and style are only stored, and unlike the other
 * components here the caption is not localized or shown.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(VerticalLayout.class)
@DisplayName("cssLayout")
public class CssLayout extends EditableVerticalLayout implements Container, GuiComponent,
        GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64 {

    private String id;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    /**
     * Both flags start true and are kept apart from the layout's own enabled and visible state.
     */
    private boolean componentVisible = true;

    private String componentStyleName;
    private String icon;
    private String componentCaption;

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
    public Collection<GuiComponent> getOwnComponents() {
        // Builds a fresh list on each call from the inherited components collection, in its
        // iteration order. Children that are not GuiComponents are skipped, and changing the
        // returned list does not change the layout.
        List<GuiComponent> result = new ArrayList<>();

        for (Component component : components) {
            if (component instanceof GuiComponent) {
                result.add((GuiComponent) component);
            }
        }

        return result;
    }

    @Override
    public void setParent(HasComponents parent) {
        // The parent is registered by the superclass first. Then only a Panel parent makes the
        // layout fill the panel, while any other parent or null leaves its size as it was.
        super.setParent(parent);
        if (parent instanceof Panel) {
            setSizeFull();
        }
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
    public void setComponentCaption(String componentCaption) {
        // Stored only, and setCaption is not called, so the layout shows no caption from this
        // value.
        this.componentCaption = componentCaption;
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        // Kept only as a string, and no icon is applied to the layout.
        this.icon = icon;
    }

}
