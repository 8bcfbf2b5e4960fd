/*
 * Holds a layout's timers in a hidden vertical layout that accepts only Timer children. Its ids
 * and inheritance data are plain fields that callers read and replace through the overridden
 * accessors.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Component;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("timers")
public class Timers extends EditableVerticalLayout implements NoGuiComponent, SelectiveContainer {

    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map rather than null, so a fresh instance can be queried before any
     * setter runs.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String id;

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    public Timers() {
        super();
        // Hidden from the start because this container is not a visual part of the screen; its
        // Timer children are still held by the layout.
        setVisible(false);
    }

    @Override
    public boolean canContain(Component component) {
        // Any component that is not a Timer is refused, and so is null, because instanceof is
        // false for it.
        return component instanceof Timer;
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
