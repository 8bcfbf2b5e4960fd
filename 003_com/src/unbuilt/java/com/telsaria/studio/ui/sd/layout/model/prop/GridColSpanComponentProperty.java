/*
 * Exposes the number of GridLayout columns a child spans as the "colspan" property, with 1 as
 * default. getValue derives it from the child's area in its parent grid. setValue re-adds the
 * child with the same left column and rows but a new right edge.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;

import org.w3c.dom.Element;

public class GridColSpanComponentProperty extends LayoutComponentProperty {

    public GridColSpanComponentProperty() {
        super("colspan", 1, GridLayout.class);
    }

    @Override
    public boolean isValid(Class clazz) {
        // Accepted for every component class, because the span comes from the parent grid, not
        // from the component's own type.
        return true;
    }

    @Override
    public Object getValue(Component component) {
        Object value = null;

        if (component.getParent() != null && component.getParent() instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) component.getParent();
            GridLayout.Area area = gridLayout.getComponentArea(component);
            // Example: an area over columns 2..4 gives 4 - 2 + 1 = 3.
            value = area.getColumn2() - area.getColumn1() + 1;
        }
        return value;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component != null && component.getParent() instanceof GridLayout) {
            // Non-numeric text throws NumberFormatException, and a span below 1 is rejected.
            int colspan = Integer.parseInt(value.toString());

            if (colspan < 1) {
                throw new IllegalArgumentException("Minimum value for colspan - 1");
            }
            GridLayout gridLayout = (GridLayout) component.getParent();
            GridLayout.Area area = gridLayout.getComponentArea(component);

            int column1 = area.getColumn1();
            int row1 = area.getRow1();
            int row2 = area.getRow2();
            // Example: column1 = 3 with colspan 2 puts the right edge at 3 + 2 - 1 = 4.
            gridLayout.addComponent(component, column1, row1, column1 + colspan - 1, row2);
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
