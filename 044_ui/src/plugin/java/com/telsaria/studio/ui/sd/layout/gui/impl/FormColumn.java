/*
 * Models one column of a form as a Vaadin container that holds no children of its own. getFields
 * builds its components on each call from the owning Form's grid: this column's position in
 * form.getFormColumns() is used as the grid column index, rows are scanned top to bottom, and
 * empty cells are skipped. getComponentCount and iterator both rebuild that list, so they show the
 * grid as it is at call time. replaceComponent is passed on to the form. Until setForm is called,
 * iteration yields nothing.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A "column" element of a form. Its fields stand in the form's grid, in the column this one has in
 * the form's column list, so the column lists them from that grid column, top to bottom.
 */
@DisplayName("column")
public class FormColumn extends AbstractComponentContainer implements Inheritable, Identifiable, AlignNotSupported {

    /**
     * The owning form. While it is null, getFields returns an empty list and replaceComponent
     * throws a NullPointerException.
     */
    private Form form;
    private InheritanceState inheritanceState = InheritanceState.NEW;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String id;
    private double flex;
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

    /**
     * The fields of this column: the components of the form's grid column at this column's index.
     */
    private List<Component> getFields() {
        List<Component> fields = new ArrayList<>();
        // indexOf gives -1 when this column is not in the form's list. For example, the third
        // entry in getFormColumns maps to grid column 2.
        int column = form == null ? -1 : form.getFormColumns().indexOf(this);
        // When form is null, column is already -1, so form.getColumns() is never reached. The
        // upper bound also covers a column list longer than the grid: with four entries and a
        // three-column grid, the fourth column gets no fields.
        if (column < 0 || column >= form.getColumns())
            return fields;
        for (int row = 0; row < form.getRows(); row++) {
            // Cells that return null are skipped, so a five-row grid with two filled cells in this
            // column yields two fields.
            Component field = form.getComponent(column, row);
            if (field != null)
                fields.add(field);
        }
        return fields;
    }

    @Override
    public void replaceComponent(Component oldComponent, Component newComponent) {
        form.replaceComponent(oldComponent, newComponent);
    }

    @Override
    public int getComponentCount() {
        // The list is rebuilt on every call, so counting costs one pass over the form's rows.
        return getFields().size();
    }

    @Override
    public Iterator<Component> iterator() {
        // This iterates over a fresh copy, so removing through the iterator leaves the form's grid
        // unchanged.
        return getFields().iterator();
    }
}
