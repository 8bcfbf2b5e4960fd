/*
 * Hidden vertical layout that groups Facet components under one parent and carries the identifier
 * and inheritance data that every NoGuiComponent holds. Its only rule of its own is canContain,
 * which accepts a child only when that child implements the Facet marker and answers false for
 * anything else.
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

/**
 * Container for facets
 */
@DisplayName("facets")
public class Facets extends EditableVerticalLayout implements NoGuiComponent, SelectiveContainer {

    private InheritanceState inheritanceState;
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

    public Facets() {
        // The container is hidden from the moment it is built, so it organises facets without
        // showing up as a visible layout.
        setVisible(false);
    }

    /**
     * Check if container can contain the component
     *
     * @param component specified component
     * @return true if {@link Component} is Facet
     */
    @Override
    public boolean canContain(Component component) {
        // instanceof is false for null, so a null component also gets false; DialogMode, for
        // example, gets false because it does not implement Facet.
        return component instanceof Facet;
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
        // This returns the live map rather than a copy, so changes made by callers show up in this
        // container's inheritance data.
        return inheritanceMap;
    }


    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }
}
