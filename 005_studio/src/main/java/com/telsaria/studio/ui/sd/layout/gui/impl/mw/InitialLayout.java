/*
 * An editable vertical layout that holds other components and reports which of its children are
 * layout-model components. It carries the common component properties, applies its enabled and
 * visible flags to itself, and is marked WidthNotSupported, HeightNotSupported,
 * Container.ExpandingVertically and Container.Spacing. getOwnComponents filters its children down
 * to those that implement GuiComponent.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HeightNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.WidthNotSupported;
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
@DisplayName("initialLayout")
public class InitialLayout extends EditableVerticalLayout implements GuiComponent, WidthNotSupported,
        HeightNotSupported, Container.ExpandingVertically, Container.Spacing {

    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Starts empty; the getter returns this live map and the setter swaps the reference.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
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
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Disabling the layout through Vaadin also disables user input on every child it contains.
        setEnabled(componentEnabled);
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
    public void setInternalId(UUID id) {
        this.internalId = id;
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState state) {
        this.inheritanceState = state;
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
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Hiding the layout hides all its children with it, since Vaadin renders no part of an
        // invisible container.
        setVisible(componentVisible);
    }

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        // Builds a fresh list on each call, so callers may change it without touching the layout's
        // children.
        List<GuiComponent> list = new ArrayList<>();
        // Walks the inherited children collection in layout order; an empty layout gives an empty
        // list.
        for (Component component : components) {
            // Children that are plain Vaadin components are skipped: with three children of which
            // one is a plain Label, the result holds two.
            if (component instanceof GuiComponent) {
                list.add((GuiComponent) component);
            }
        }
        return list;
    }
}
