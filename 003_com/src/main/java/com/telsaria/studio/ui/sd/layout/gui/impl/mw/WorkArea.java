/*
 * Acts as a single-slot vertical container in the layout editor: its child can only be an
 * InitialLayout, and whatever it held before is swapped out. initialize() builds a full-size
 * InitialLayout with component id "initialLayout" and passes it through the overridden
 * addComponent, so a second call replaces the earlier layout rather than stacking another one.
 * canContain gives the same InitialLayout-only answer that addComponent enforces. The other
 * members keep editor state (id, UUID, style name, flags, inheritance data) in plain fields.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(VerticalLayout.class)
@DisplayName("workArea")
public class WorkArea extends EditableVerticalLayout implements GuiComponent, Initializable, SelectiveContainer {

    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty HashMap, so getInheritanceMap returns null only after null is passed to
     * setInheritanceMap; the getter hands out this same instance, so edits through it change this
     * component's state.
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

    /**
     * Keeps the editor flag and the Vaadin enabled state in step; calling setEnabled directly
     * changes only the Vaadin side and leaves isComponentEnabled as it was.
     */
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

    @Override
    public void setComponentVisible(boolean visible) {
        this.componentVisible = visible;
        setVisible(visible);
    }

    @Override
    public boolean canContain(Component component) {
        return component instanceof InitialLayout;
    }

    @Override
    public void initialize() {
        InitialLayout layout = new InitialLayout();
        layout.setSizeFull();
        layout.setComponentId("initialLayout");
        this.addComponent(layout);
    }

    // The work area holds at most one InitialLayout; any previous content is replaced
    @Override
    public void addComponent(Component c) {
        // Runs before the type check, so passing anything other than an InitialLayout still
        // empties the area and leaves it with no child.
        removeAllComponents();
        if (c instanceof InitialLayout) {
            super.addComponent(c);
        }
    }
}
