/*
 * Hides a designer element that has no component of its own and keeps its raw XML text, designer
 * id, internal UUID and inheritance data in plain fields that its getters and setters read and
 * replace directly.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A non-visual element outside the layout that no component stands for. It is not shown; its
 * element is kept as XML text in xml and written back as it was.
 */
@DisplayName("unknown")
public class UnknownNoGuiComponent extends EditableVerticalLayout implements NoGuiComponent {

    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, so getInheritanceMap returns a usable map until setInheritanceMap
     * replaces it.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String id;
    /**
     * Null until setXml is called. The text is stored as given, with no parsing or checking here.
     */
    private String xml;

    public UnknownNoGuiComponent() {
        // Hidden from the start, so the element takes no space when the layout is rendered.
        setVisible(false);
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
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
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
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
        // The caller's map is stored by reference, so later changes to it show through
        // getInheritanceMap.
        this.inheritanceMap = inheritanceMap;
    }
}
