/*
 * Exposes a child's column span in a GridLayout, with a default of 1, and reads it from XML as an
 * Integer. Writing keeps the child's left column and rows and moves only its right edge.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout.Area;
import com.vaadin.ui.HasComponents;

public class GridColSpanComponentProperty extends LayoutComponentProperty {

    public GridColSpanComponentProperty() {
        super("colspan", 1, GridLayout.class);
    }

    @Override
    public Object getValue(Component c) {
        if (c.getParent() != null && c.getParent() instanceof GridLayout) {
            return ((GridLayout) c.getParent()).getComponentColSpan(c);
        }
        // Outside a GridLayout the span is reported as null.
        return null;
    }

    @Override
    public void setValue(Component c, Object value) {
        if (c == null) {
            return;
        }
        HasComponents parent = c.getParent();
        if (parent instanceof GridLayout) {
            // A null value fails with NullPointerException and non-numeric text with
            // NumberFormatException. Accepted spans run from 1 up to the grid's column count.
            int colSpan = Integer.parseInt(value.toString());
            if (colSpan < 1) {
                throw new IllegalArgumentException("Minimum value for colspan - 1");
            }
            GridLayout gridLayout = (GridLayout) parent;
            if (colSpan > gridLayout.getColumns()) {
                throw new IllegalArgumentException("Colspan can`t be greater GridLayout`s columns count");
            }
            // The right column becomes column + colSpan - 1; for example, a child at column 2 with
            // span 3 ends at column 4.
            Area a = gridLayout.getComponentArea(c);
            int column = a.getColumn1();
            int row = a.getRow1();
            ((GridLayout) parent).addComponent(c, column, row, column + colSpan - 1, a.getRow2());
        }
    }

    @Override
    public Integer fromXml(XmlTag tag) {
        // The parent's reading comes back as text. Null stays null; otherwise Integer.valueOf
        // converts it and throws NumberFormatException on non-numeric text.
        String val = (String) super.fromXml(tag);
        if (val == null) {
            return null;
        }
        return Integer.valueOf(val);
    }
}
