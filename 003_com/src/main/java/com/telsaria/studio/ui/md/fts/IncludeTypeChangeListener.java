/*
 * When a rule row's type box changes, replaces the value field in the column to its right with a
 * new, empty field that createValueField builds for the new type, so the old value is dropped.
 */
package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.common.model.FtsItem;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;

class IncludeTypeChangeListener implements Property.ValueChangeListener {

    final GridLayout layout;

    final ComboBox box;

    final FtsItemPropertiesPanel owner;

    IncludeTypeChangeListener(FtsItemPropertiesPanel owner, GridLayout layout, ComboBox box) {
        this.owner = owner;
        this.layout = layout;
        this.box = box;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The box only offers IncludeType items, so this cast holds.
        FtsItem.IncludeType includeType = (FtsItem.IncludeType) event.getProperty().getValue();

        GridLayout.Area include = layout.getComponentArea(box);
        // Null once the box has left the grid, for example after its row was removed; then nothing
        // changes.
        if (include == null)
            return;
        // The box's position is read on each change because row removals shift rows; a box at
        // column 0, row 3 means the field at column 1, row 3.
        int col = include.getColumn1() + 1;
        int row = include.getRow1();

        // replace the value field next to the type box with one matching the new type
        Component replacedComponent = layout.getComponent(col, row);
        // The cell can be empty, so only a present component is removed before the new one is
        // added.
        if (replacedComponent != null)
            layout.removeComponent(replacedComponent);


        AbstractField field = owner.createValueField(includeType, "");
        layout.addComponent(field, col, row);
    }
}
