/*
 * Backs a panel of buttons with an editable horizontal layout that is marked
 * Container.ExpandingHorizontally and acts as a GUI component. initialize turns on spacing between
 * the children. getOwnComponents reports, in layout order, only the children that implement
 * GuiComponent. The enabled and visible setters push their value onto the widget. The
 * alwaysVisible flag and the style name are only stored.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableHorizontalLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(HorizontalLayout.class)
@DisplayName("buttonsPanel")
public class ButtonsPanel extends EditableHorizontalLayout implements Container.ExpandingHorizontally, GuiComponent, Initializable {

    private String id;

    /**
     * Kept only as a model value; setting it does not change the panel's visibility, unlike
     * setComponentVisible.
     */
    private boolean alwaysVisible;

    private InheritanceState inheritanceState;

    /**
     * Starts empty so it can be read before setInheritanceMap, which replaces the reference
     * instead of copying entries.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private UUID internalId;

    private boolean componentEnabled = true;

    private boolean componentVisible = true;

    private String componentStyleName;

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
    public void setComponentEnabled(boolean isComponentEnabled) {
        this.componentEnabled = isComponentEnabled;
        // Applies the flag to the Vaadin layout as well as the model field.
        setEnabled(isComponentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean isComponentVisible) {
        this.componentVisible = isComponentVisible;
        setVisible(isComponentVisible);
    }

    @Override
    public void initialize() {
        // Spacing is set through Initializable rather than a constructor, so it takes effect only
        // once initialize has been called.
        setSpacing(true);
    }

    public boolean isAlwaysVisible() {
        return alwaysVisible;
    }

    public void setAlwaysVisible(boolean alwaysVisible) {
        this.alwaysVisible = alwaysVisible;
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

    /**
     * Builds a fresh list on each call by walking the layout's components in order and keeping
     * only GuiComponent instances, so plain Vaadin children are skipped. An empty layout yields an
     * empty list. Changes to the returned list do not affect the layout.
     */
    @Override
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> allOwn = new ArrayList<>();
        for (Component component : components) {
            if (component instanceof GuiComponent) {
                allOwn.add((GuiComponent) component);
            }
        }
        return allOwn;
    }
}
