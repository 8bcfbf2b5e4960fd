/*
 * Model object for one row of a GridLayout, carrying an id, an internal id, inheritance data, a
 * flex value and a visibility flag. It extends a Vaadin container but reports zero children and an
 * empty iterator, so it holds no components itself. Its parent must be a GridLayout, which
 * setParent enforces and getParent relies on for its cast.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.Visibility;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

@DisplayName("row")
public class GridRow extends AbstractComponentContainer implements Inheritable, Identifiable, Visibility, AlignNotSupported {

    /**
     * New rows start as NEW, while GridLayout's state starts null.
     */
    private InheritanceState inheritanceState = InheritanceState.NEW;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String id;

    /**
     * Only stored and read back; nothing in this class applies it to the layout.
     */
    private double flex;

    private boolean componentVisible = true;

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    public double getFlex() {
        return flex;
    }

    public void setFlex(double flex) {
        this.flex = flex;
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
    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        // Returns the held map itself, not a copy.
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public void replaceComponent(Component oldComponent, Component newComponent) {

    }

    @Override
    public int getComponentCount() {
        return 0;
    }

    @Override
    public Iterator<Component> iterator() {
        return new Iterator<Component>() {
            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public Component next() {
                return null;
            }

            @Override
            public void remove() {
            }
        };
    }

    @Override
    public GridLayout getParent() {
        return (GridLayout) super.getParent();
    }

    @Override
    public void setParent(HasComponents hasComponents) {
        if (!(hasComponents instanceof GridLayout)){
            throw new IllegalArgumentException("parent of GridRow should be instance of GridLayout");
        }
        super.setParent(hasComponents);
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
}
