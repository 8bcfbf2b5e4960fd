/*
 * Reads and sets how many rows a component spans inside a Vaadin GridLayout, with a default of 1.
 * The span is derived from the component's area in its parent. Setting it re-adds the component
 * with the same top row and columns and a new bottom row. From XML, the span is parsed as an
 * integer from the string the base class reads.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;

import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Element;

public class GridRowSpanComponentProperty extends LayoutComponentProperty {

    public GridRowSpanComponentProperty() {
        super("rowspan", 1, GridLayout.class);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Accepts every component class. LayoutComponentProperty.isValid(Component) still checks
        // the parent.
        return true;
    }

    @Override
    public Object getValue(Component component) {
        if (component.getParent() != null && component.getParent() instanceof GridLayout) {
            GridLayout layout = (GridLayout) component.getParent();
            GridLayout.Area area = layout.getComponentArea(component);
            // Rows are inclusive at both ends: an area from row 2 to row 4 gives 4 - 2 + 1 = 3.
            return area.getRow2() - area.getRow1() + 1;
        } else {
            return null;
        }
    }

    @Override
    public void setValue(Component component,
                         Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (component != null && component.getParent() instanceof GridLayout) {
            GridLayout layout = (GridLayout) component.getParent();

            int rowspan = Integer.parseInt(value.toString());
            // A span below 1 would place the bottom row above the top row.
            if (rowspan < 1) {
                throw new IllegalArgumentException(
                        "Minimum value for rowspan - 1");
            }

            GridLayout.Area oldArea = layout.getComponentArea(component);
            int oldRow = oldArea.getRow1();
            int oldCol1 = oldArea.getColumn1();
            int oldCol2 = oldArea.getColumn2();
            // The bottom row is top + span - 1, so a top row of 2 with a span of 3 ends at row 4.
            // Only the bottom row moves.
            layout.addComponent(component, oldCol1, oldRow, oldCol2, oldRow + rowspan - 1);
        }
    }

    @Override
    public Integer fromXml(Element element) {
        String str = (String) super.fromXml(element);
        if (str == null) {
            return null;
        }
        // A non-numeric string makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(str);
    }

}
