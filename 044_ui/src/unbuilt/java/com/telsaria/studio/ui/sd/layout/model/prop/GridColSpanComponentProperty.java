/*
 * Exposes the column span of a component placed in a Vaadin GridLayout. The span is read from the
 * component's grid area and set by adding the component again with its right edge moved. isValid
 * accepts every class.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;

public class GridColSpanComponentProperty extends LayoutComponentProperty {

    public GridColSpanComponentProperty() {
        super("colspan", 1, GridLayout.class);
    }

    @Override
    public boolean isValid(Class c) {
        return true;
    }

    @Override
    public Object getValue(Component component){
        if (component.getParent() != null && component.getParent() instanceof GridLayout) {
            GridLayout.Area area = ((GridLayout)component.getParent()).getComponentArea(component);
            // Both columns are inclusive. For example, an area from column 2 to column 4 gives 4 -
            // 2 + 1 = 3. A component whose parent is not a GridLayout yields null.
            return area.getColumn2() - area.getColumn1() + 1;
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component != null && component.getParent() instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout)component.getParent();
            // Parsing uses value.toString. A non-numeric value throws NumberFormatException and a
            // null value throws NullPointerException.
            int colspan = Integer.parseInt(value.toString());
            if (colspan < 1) {
                throw new IllegalArgumentException("Minimum value for colspan - 1");
            }
            GridLayout.Area area = gridLayout.getComponentArea(component);
            int column = area.getColumn1();
            // The left column and the row range stay the same. For example, column1 2 with colspan
            // 3 gives a right column of 2 + 3 - 1 = 4.
            gridLayout.addComponent(component, column, area.getRow1(), column + colspan - 1, area.getRow2());
        }
    }

    @Override
    public Integer fromXml(XmlTag value) {
        // The base class returns the attribute as a String, which is converted to an Integer. A
        // missing attribute gives null; non-numeric text throws NumberFormatException.
        String colspan = (String) super.fromXml(value);
        return colspan == null ? null : Integer.valueOf(colspan);
    }
}
