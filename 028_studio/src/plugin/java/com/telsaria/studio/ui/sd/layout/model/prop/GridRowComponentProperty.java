/*
 * Exposes the top row of a component placed inside a GridLayout as an editable "row" property.
 * Reading asks the parent grid for the component's area. Writing re-adds the component at the new
 * top row and grows the grid when that row lies past its last row. If the move overlaps another
 * component or falls out of bounds, the component goes back to its old area. Outside a GridLayout
 * the value is null and writes are ignored.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ServiceProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout.Area;
import com.vaadin.ui.GridLayout.OutOfBoundsException;
import com.vaadin.ui.GridLayout.OverlapsException;

import net.sf.practicalxml.internal.StringUtils;

public class GridRowComponentProperty extends LayoutComponentProperty implements ServiceProperty {

    public GridRowComponentProperty() {
        super("row", null, GridLayout.class);
    }

    @Override
    public Object getValue(Component component) {
        if (component.getParent() instanceof GridLayout) {
            // Row1 is the zero-based top row of the area the component occupies.
            return ((GridLayout) component.getParent()).getComponentArea(component).getRow1();
        }
        return null;
    }

    @Override
    public void setInModel(ComponentModel model, Object value) {
        // Hands the value to the model unchanged; parsing and the range check happen only in
        // setValue.
        model.setProperty(this, value);
    }

    @Override
    public void setValue(Component component, Object newValue) {
        if (component != null && component.getParent() instanceof GridLayout) {
            GridLayout parent = (GridLayout) component.getParent();
            // An empty string leaves the component where it is.
            if (StringUtils.isEmpty(newValue.toString())) {
                return;
            }

            // Non-numeric text makes parseInt throw NumberFormatException before the grid is
            // touched.
            int newRow = Integer.parseInt(newValue.toString());
            if (newRow < 0) {
                throw new IllegalArgumentException("Minimum value for row - 0");
            }
            // Grows the grid so the new row exists: with 3 rows, setting row 5 makes 6 rows,
            // indices 0..5.
            if (newRow >= parent.getRows()) {
                parent.setRows(newRow + 1);
            }

            Area area = parent.getComponentArea(component);
            // A component with no area in the parent is left unplaced.
            if (area == null) {
                return;
            }
            int column1 = area.getColumn1();
            int row1 = area.getRow1();
            int column2 = area.getColumn2();
            int row2 = area.getRow2();
            try {
                // Only the top row changes; the columns and the bottom row stay unless the new top
                // row lies below it. For example, rows 1..3 set to row 2 gives rows 2..3.
                parent.addComponent(component, column1, newRow, column2, Math.max(newRow, row2));
                // Listeners hear of the changed child order only after a successful move.
                parent.fireChildrenOrderUpdated();
            } catch (OverlapsException e) {
                // restore the previous position
                parent.addComponent(component, column1, row1, column2, row2);
                throw e;
            } catch (OutOfBoundsException e) {
                // Same restoration as for overlaps, then the exception goes on to the caller.
                parent.addComponent(component, column1, row1, column2, row2);
                throw e;
            }
        }
    }

    @Override
    public void _toXml(XmlTag root, Object value) {

    }

    @Override
    public String fromXml(XmlTag root)
    {
        return null;
    }
}
