/*
 * Lays out the attribute editor's fields in a grid. Precision and scale share one row, and the
 * group and decimal separators share another, while every other field gets its own grid entry.
 * Detaching and visibility changes first look for a shared row holding the component and fall back
 * to the grid itself, so fields are always removed or toggled where they were placed.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import javax.annotation.Nullable;

class AttributeFieldLayout extends FieldLayoutBase {

    private FormGridLayout grid = new FormGridLayout();

    final AttributePropertiesPanel editor;

    public AttributeFieldLayout(AttributePropertiesPanel editor, AttributeFormFieldFactory fieldFactory) {
        super(fieldFactory);
        this.editor = editor;
        // The default form-grid style is dropped before the grid becomes this layout's container.
        grid.removeStyleName("form-grid-layout");
        setLayout(grid);
    }

    @Override
    protected void attachField(Object propertyId, Field field) {
        // precision/scale and the separators are placed pairwise into shared rows
        if ("precision".equals(propertyId) ||
                "scale".equals(propertyId) ||
                "groupSep".equals(propertyId) ||
                "decimalSep".equals(propertyId)) {
            // For example, attaching "precision" and then "scale" creates the row "precisionScale"
            // for the first and finds that same row for the second.
            String fieldRowId = ("precision".equals(propertyId) || "scale".equals(propertyId)) ? "precisionScale" : "groupDecimalSep";
            FieldRow fieldRow = findRowById(fieldRowId);
            // The first field of a pair creates the row and adds it to the grid, and the second
            // field reuses it.
            if (fieldRow == null) {
                fieldRow = new FieldRow(editor, fieldRowId);
                grid.addComponentInRow(fieldRow, 1, 1);
            }
            fieldRow.addField(field);
        } else {
            grid.addField(field);
        }
    }

    @Override
    protected void detachField(Field field) {
        // Fields inside a shared row must be removed from that row, since the grid does not hold
        // them directly.
        FieldRow fieldRow = findRowWithComponent(field);
        if (fieldRow != null) {
            fieldRow.removeField(field);
        } else {
            grid.removeField(field);
        }
    }

    public void setComponentVisible(Component component, boolean visible) {
        FieldRow fieldRow = findRowWithComponent(component);
        if (fieldRow != null) {
            fieldRow.setComponentVisible(component, visible);
        } else {
            grid.setVisibleField(component, visible);
        }
    }

    @Nullable
    private FieldRow findRowWithComponent(Component component) {
        // This is a linear scan of the grid's top-level components, and only FieldRow children are
        // searched.
        for (Component layoutComponent : grid) {
            if (layoutComponent instanceof FieldRow &&
                    ((FieldRow) layoutComponent).findRowLayout(component) != null) {
                return (FieldRow) layoutComponent;
            }
        }
        return null;
    }

    @Nullable
    private FieldRow findRowById(String fieldRowId) {
        for (Component layoutComponent : grid) {
            // Reuse depends on the row's component id matching the row id it was created with.
            if (layoutComponent instanceof FieldRow && fieldRowId.equals(layoutComponent.getId())) {
                return (FieldRow) layoutComponent;
            }
        }
        return null;
    }
}
