/*
 * Reads and writes how many grid columns a component spans inside a Vaadin GridLayout. The span is
 * derived from the component's current area in its parent grid. Setting it re-adds the component
 * with the same top-left cell, the same rows and a right edge moved to fit the new span. Forms are
 * skipped even though they are grid layouts.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;

public class GridColSpanComponentProperty extends LayoutComponentProperty {

    public GridColSpanComponentProperty() {
        super("colspan", 1, GridLayout.class);
    }

    @Override
    public boolean isValid(Class c) {
        // Accepts every class, so the type check gives no filtering.
        return true;
    }

    @Override
    public Object getValue(Component component) {
        if (component.getParent() instanceof GridLayout) {
            GridLayout.Area a = ((GridLayout) component.getParent()).getComponentArea(component);
            // Both column bounds are inclusive: an area spanning columns 2 to 4 gives 4 - 2 + 1 =
            // 3.
            return a.getColumn2() - a.getColumn1() + 1;
        } else {
            return null;
        }
    }

    @Override
    public void setValue(Component component, Object propertyValue) {
        if (component == null) {
            return;
        }

        HasComponents gl = component.getParent();
        if (gl instanceof GridLayout && !(gl instanceof Form)) {
            // Any value whose string form is an integer is accepted, for example the Integer 3 or
            // the String "3".
            int colspan = Integer.parseInt(propertyValue.toString());

            if (colspan < 1) {
                throw new IllegalArgumentException("Minimum value for colspan - 1");
            }

            GridLayout parent = (GridLayout) gl;
            GridLayout.Area a = parent.getComponentArea(component);
            int row1 = a.getColumn1();
            // The local named row1 holds the left column. With columns 2..2 and colspan 3, the
            // area becomes columns 2..4 and the rows stay as they were.
            parent.addComponent(component, row1, a.getRow1(), row1 + colspan - 1, a.getRow2());
        }
    }

    @Override
    public Integer fromXml(XmlTag tagElement) {
        String colspan = (String) super.fromXml(tagElement);
        // A missing attribute stays null; text that is not an integer makes Integer.valueOf throw
        // NumberFormatException.
        return colspan == null ? null : Integer.valueOf(colspan);
    }
}
