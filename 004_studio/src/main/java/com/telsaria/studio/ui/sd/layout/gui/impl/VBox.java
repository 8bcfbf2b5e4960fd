/*
 * Vertical container of the layout model, marked as backed by Vaadin's VerticalLayout, that keeps
 * the same per-component state as the other impl classes. Callers walk the model tree through
 * getOwnComponents, which exposes only those children that are themselves GuiComponents. The box
 * sizes itself on two occasions: initialize gives it full width, and being attached to a Panel
 * makes it fill that panel in both directions.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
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
@DisplayName("vbox")
public class VBox extends EditableVerticalLayout implements Container.ExpandingVertically, Container.Spacing, GuiComponent, Initializable {

    private String id;
    private InheritanceState inheritanceState;
    /**
     * Begins empty rather than null; setInheritanceMap stores the given map itself, without
     * copying it.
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
    public void setComponentStyleName(String customStyleName) {
        this.componentStyleName = customStyleName;
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String componentId) {
        this.id = componentId;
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
        // Vaadin's enabled state follows the stored flag, so the model and the rendered box agree.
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
        // Builds a new list on each call from the layout's children in their order, keeping only
        // GuiComponent instances. For example, children [label, nested VBox] yield a list holding
        // only the VBox. Changing the returned list does not change the layout.
        List<GuiComponent> components = new ArrayList<>();
        for (Component component : this.components) {
            if (component instanceof GuiComponent)
                components.add((GuiComponent) component);
        }
        return components;
    }

    @Override
    public void setParent(HasComponents parent) {
        // The parent is registered through super first; the sizing below is only an extra step on
        // top of normal attachment.
        super.setParent(parent);
        // Only a Panel parent triggers full width and height. Under any other parent the size is
        // left as it was, and detaching (a null parent) changes nothing here.
        if (parent instanceof Panel) {
            setSizeFull();
        }
    }

    @Override
    public void initialize() {
        // Only the width is set to 100%; the height is left at whatever it already was.
        setWidth("100%");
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
}
