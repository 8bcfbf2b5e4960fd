/*
 * Serves as the root editable layout inside WorkArea, the only child type WorkArea takes. Besides
 * GuiComponent it implements Container.ExpandingVertically, Container.Spacing, HeightNotSupported
 * and WidthNotSupported. getOwnComponents walks the layout's current children and returns just
 * those that are GuiComponents, so plain Vaadin widgets placed in it are left out of the editor's
 * list. The other members store editor state (id, UUID, style name, enabled and visible flags,
 * inheritance data) in fields, with the enabled and visible setters also updating the Vaadin
 * layout.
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
public class InitialLayout extends EditableVerticalLayout implements
        Container.ExpandingVertically,
        Container.Spacing,
        GuiComponent,
        HeightNotSupported,
        WidthNotSupported {

    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Begins as an empty HashMap and is returned by reference, so edits made through
     * getInheritanceMap change this layout's stored data directly.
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
    public void setComponentEnabled(boolean enabled) {
        this.componentEnabled = enabled;
        setEnabled(enabled);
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

    /**
     * Sets the flag and then the Vaadin visibility; going through setVisible alone leaves
     * isComponentVisible unchanged.
     */
    @Override
    public void setComponentVisible(boolean visible) {
        this.componentVisible = visible;
        setVisible(visible);
    }

    /**
     * Builds a fresh list on each call, keeping child order and filtering by type; for children
     * FtsField, a plain Vaadin Label, SideMenu the result is FtsField, SideMenu, and an empty
     * layout gives an empty list.
     */
    @Override
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> result = new ArrayList<>();
        for (Component child : components) {
            if (child instanceof GuiComponent) {
                result.add((GuiComponent) child);
            }
        }
        return result;
    }

}
