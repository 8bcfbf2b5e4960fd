/*
 * Exposes the number of GridLayout rows a child spans as the "rowspan" property, with 1 as
 * default. getValue derives it from the child's area in its parent grid. setValue re-adds the
 * child with the same top row and columns but a new bottom edge.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;

import org.w3c.dom.Element;

public class GridRowSpanComponentProperty extends LayoutComponentProperty {

    public GridRowSpanComponentProperty() {
        super("rowspan", 1, GridLayout.class);
    }

    @Override
    public boolean isValid(Class clazz) {
        // Accepted for every component class, because the span comes from the parent grid.
        return true;
    }

    @Override
    public Object getValue(Component component) {
        Object value = null;

        if (component.getParent() != null && component.getParent() instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) component.getParent();
            GridLayout.Area area = gridLayout.getComponentArea(component);
            // Example: an area over rows 1..3 gives 3 - 1 + 1 = 3.
            value = area.getRow2() - area.getRow1() + 1;
        }
        return value;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component != null && component.getParent() instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) component.getParent();
            // Non-numeric text throws NumberFormatException, and a span below 1 is rejected.
            int rowspan = Integer.parseInt(value.toString());

            if (rowspan < 1) {
                throw new IllegalArgumentException("Minimum value for rowspan - 1");
            }

            GridLayout.Area area = gridLayout.getComponentArea(component);

            int column1 = area.getColumn1();
            int row1 = area.getRow1();
            int column2 = area.getColumn2();

            // Example: row1 = 2 with rowspan 3 puts the bottom edge at 2 + 3 - 1 = 4.
            gridLayout.addComponent(component, column1, row1, column2, row1 + rowspan - 1);
        }
    }

    @Override
    public Integer fromXml(Element element) {
        String value = (String) super.fromXml(element);
        if (value == null) {
            return null;
        }
        // The superclass returns the attribute as text; non-numeric text throws
        // NumberFormatException here.
        return Integer.valueOf(value);
    }
}
