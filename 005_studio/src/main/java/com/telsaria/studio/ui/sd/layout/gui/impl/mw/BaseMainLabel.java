/*
 * A Vaadin label carrying the common component properties: id, internal UUID, style name, and
 * inheritance state and map. The enabled and visible setters store the flag and also apply it to
 * the label; the others only store their value. SideMenu and FoldersPane build on it.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BaseMainLabel extends Label implements GuiComponent {
    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Starts empty; getInheritanceMap returns this same map, so entries added by callers stay on
     * the label.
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
        // Only stored; the label's Vaadin style names are not touched here.
        this.componentStyleName = componentStyleName;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Applies the flag to the label itself as well, so the widget's enabled state follows the
        // model.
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
        // Mirrors the flag onto the Vaadin label, so a hidden component is also left out of the
        // rendered UI.
        setVisible(componentVisible);
    }
}
