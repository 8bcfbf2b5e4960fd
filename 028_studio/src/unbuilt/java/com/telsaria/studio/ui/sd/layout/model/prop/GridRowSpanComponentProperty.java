/*
 * Exposes how many rows a component spans inside a GridLayout as the "rowspan" property,
 * defaulting to 1. A write keeps the component's top row and columns. It moves only the bottom
 * row, so the area covers the requested number of rows.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout.Area;

public class GridRowSpanComponentProperty extends LayoutComponentProperty {

    public GridRowSpanComponentProperty() {
        super("rowspan", 1, GridLayout.class);
    }

    @Override
    public Object getValue(Component component) {
        if (component.getParent() != null && component.getParent() instanceof GridLayout) {
            // Null is returned when the component is not in a GridLayout.
            return ((GridLayout) component.getParent()).getComponentRowSpan(component);
        }

        return null;
    }

    @Override
    public void setValue(Component component, Object newValue) {
        if (component != null && component.getParent() instanceof GridLayout) {
            GridLayout parent = (GridLayout) component.getParent();
            // newValue is parsed from its string form; non-numeric text throws
            // NumberFormatException.
            int rowSpan = Integer.parseInt(newValue.toString());

            if (rowSpan < 1) {
                throw new IllegalArgumentException("Minimum value for rowspan - 1");
            }

            // The limit is the grid's total row count.
            if (rowSpan > parent.getRows()) {
                throw new IllegalArgumentException("Rowspan can`t be greater GridLayout`s rows count");
            }

            Area area = parent.getComponentArea(component);
            int component1Row1 = area.getRow1();
            // Bottom row is top row plus span minus one: top row 2 with span 3 covers rows 2..4.
            parent.addComponent(component, area.getColumn1(), component1Row1, area.getColumn2(), component1Row1 + rowSpan - 1);
        }
    }

    @Override
    public Integer fromXml(XmlTag root)
    {
        // The String returned by super.fromXml becomes an Integer, and an absent value gives null.
        String value = (String) super.fromXml(root);
        return value == null ? null : Integer.valueOf(value);
    }
}
