/*
 * Exposes the starting row of a component inside its parent grid layout as an editable service
 * property, read from the component's area. The row is not written to or read from XML here.
 * setValue validates the new row, grows the layout's row count when needed, moves the area start,
 * and restores the old area if the grid rejects the move.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ServiceProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout.Area;
import com.vaadin.ui.GridLayout.OutOfBoundsException;
import com.vaadin.ui.GridLayout.OverlapsException;
import com.vaadin.ui.HasComponents;

import net.sf.practicalxml.internal.StringUtils;

public class GridRowComponentProperty extends LayoutComponentProperty implements ServiceProperty {
    public GridRowComponentProperty() {
        super("row", null, EditableGridLayout.class);
    }

    @Override
    public Object getValue(Component component) {
        // Reads the top edge of the component's area in the parent layout.
        if (component.getParent() instanceof EditableGridLayout) {
            return ((EditableGridLayout) component.getParent()).getComponentArea(component).getRow1();
        } else {
            return null;
        }
    }

    @Override
    public void setInModel(ComponentModel model, Object value) {
        model.setProperty(this, value);
    }

    /**
     * Row positions have no XML form through this property: nothing is written here, and fromXml
     * returns null.
     */
    @Override
    public void _toXml(XmlTag root, Object value) {

    }

    @Override
    public String fromXml(XmlTag root) {
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component == null) {
            return;
        }
        HasComponents parent = component.getParent();
        if (parent instanceof GridLayout) {
            EditableGridLayout layout = (EditableGridLayout) parent;
            // Empty input is ignored, so the component stays where it is.
            if (StringUtils.isEmpty(value.toString())) {
                return;
            }
            int newRow = Integer.parseInt(value.toString());
            if (newRow < 0) {
                throw new IllegalArgumentException("Minimum value for row - 0");
            }
            // Rows are added first so the target row exists: with 3 rows and a new row of 5, the
            // layout grows to 6 rows. This growth is not undone if the move fails below.
            if (newRow >= layout.getRows()) {
                layout.setRows(newRow + 1);
            }

            // A component with no area is not moved, though the row count may already have grown.
            Area area = layout.getComponentArea(component);
            if (area == null) {
                return;
            }

            // The original corners are kept so the area can be restored if the move is rejected.
            int column1 = area.getColumn1();
            int row1 = area.getRow1();
            int column2 = area.getColumn2();
            int row2 = area.getRow2();

            try {
                // Only the start row moves and the end row stays unless the start row lies below
                // it. For example, rows 2..3 moved to row 1 become 1..3.
                layout.addComponent(component, column1, newRow, column2, Math.max(newRow, row2));
                // After a successful move, the layout fires an update that the children's order
                // changed.
                if (layout instanceof GridLayout) {
                    ((GridLayout) layout).fireChildrenOrderUpdated();
                }
            } catch (OverlapsException e) {
                // Re-adds the component at its saved area before rethrowing, so an overlapping
                // move leaves it where it was.
                layout.addComponent(component, column1, row1, column2, row2);
                throw e;
            } catch (OutOfBoundsException e) {
                // Same restore for a move past the grid's bounds.
                layout.addComponent(component, column1, row1, column2, row2);
                throw e;
            }
        }
    }
}
