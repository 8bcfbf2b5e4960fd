/*
 * Exposes the row span of a component placed in a Vaadin GridLayout. The span is read from the
 * component's grid area and set by adding the component again with its bottom edge moved. isValid
 * accepts every class.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;

public class GridRowSpanComponentProperty extends LayoutComponentProperty {

    public GridRowSpanComponentProperty() {
        super("rowspan", 1, GridLayout.class);
    }

    @Override
    public boolean isValid(Class c) {
        return true;
    }

    @Override
    public Object getValue(Component component){
        if (component.getParent() != null && component.getParent() instanceof GridLayout) {
            GridLayout.Area area = ((GridLayout)component.getParent()).getComponentArea(component);
            // Both rows are inclusive. For example, rows 1 to 3 give 3 - 1 + 1 = 3. A parent that
            // is not a GridLayout yields null.
            return area.getRow2() - area.getRow1() + 1;
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component != null && component.getParent() instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout)component.getParent();
            // Parsing uses value.toString. Non-numeric text throws NumberFormatException and null
            // throws NullPointerException.
            int rowspan = Integer.parseInt(value.toString());
            if (rowspan < 1) {
                throw new IllegalArgumentException("Minimum value for rowspan - 1");
            }
            GridLayout.Area area = gridLayout.getComponentArea(component);
            int row = area.getRow1();
            // The top row and the column range stay the same. For example, row1 0 with rowspan 2
            // gives a bottom row of 0 + 2 - 1 = 1.
            gridLayout.addComponent(component, area.getColumn1(), row, area.getColumn2(), row + rowspan - 1);
        }
    }

    @Override
    public Integer fromXml(XmlTag value) {
        // A missing attribute gives null; any other value is converted from its String form.
        String rowspan = (String) super.fromXml(value);
        return rowspan == null ? null : Integer.valueOf(rowspan);
    }
}
