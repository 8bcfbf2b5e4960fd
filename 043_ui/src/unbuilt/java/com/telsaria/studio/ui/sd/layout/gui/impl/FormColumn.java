package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * A column of a Form in the model, holding an id, a flex value, the caption alignment of its
 * fields and inheritance data. Its fields stay cells of the form's grid, so the column itself has
 * no children; the form it belongs to is set by Form.addColumn.
 */
@DisplayName("column")
public class FormColumn extends AbstractComponentContainer implements Inheritable, Identifiable, AlignNotSupported {

    private InheritanceState inheritanceState = InheritanceState.NEW;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String id;

    private Form form;

    private double flex;

    /**
     * Null leaves the alignment to the form.
     */
    private String childrenCaptionAlignment;

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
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

    public double getFlex() {
        return flex;
    }

    public void setFlex(double flex) {
        this.flex = flex;
    }

    public String getChildrenCaptionAlignment() {
        return childrenCaptionAlignment;
    }

    public void setChildrenCaptionAlignment(String childrenCaptionAlignment) {
        this.childrenCaptionAlignment = childrenCaptionAlignment;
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

    @Override
    public void replaceComponent(Component oldComponent, Component newComponent) {

    }

    @Override
    public int getComponentCount() {
        return 0;
    }

    @Override
    public Iterator<Component> iterator() {
        return Collections.emptyIterator();
    }
}
