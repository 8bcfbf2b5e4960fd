/*
 * Exposes the starting column of a component inside its parent grid layout as an editable property
 * read from the component's area. The column is not written to or read from XML here. setValue
 * validates the new column, moves the component's area start while keeping its rows, and restores
 * the old area if the grid rejects the move.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout.Area;
import com.vaadin.ui.GridLayout.OutOfBoundsException;
import com.vaadin.ui.GridLayout.OverlapsException;
import com.vaadin.ui.HasComponents;

import org.apache.commons.lang3.StringUtils;

public class GridColumnComponentProperty extends LayoutComponentProperty {
    public GridColumnComponentProperty() {
        super("column", null, EditableGridLayout.class);
    }

    @Override
    public Object getValue(Component component) {
        // Reads the left edge of the component's area in the parent layout.
        if (component.getParent() instanceof EditableGridLayout) {
            return ((EditableGridLayout) component.getParent()).getComponentArea(component).getColumn1();
        } else {
            return null;
        }
    }

    @Override
    public void setInModel(ComponentModel model, Object value) {
        model.setProperty(this, value);
    }

    /**
     * Column positions have no XML form through this property: nothing is written here, and
     * fromXml returns null.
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
            int newColumn = Integer.parseInt(value.toString());
            if (newColumn < 0) {
                throw new IllegalArgumentException("Minimum value for column - 0");
            }
            // A component with no area in the layout is left alone.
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
                // Only the start column moves and the end column stays unless the start lies past
                // it. For example, an area spanning columns 1..2 moved to column 0 becomes 0..2.
                layout.addComponent(component, newColumn, row1, Math.max(newColumn, column2), row2);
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
                // Same restore for a move past the grid's bounds, for example a start column
                // beyond the last column.
                layout.addComponent(component, column1, row1, column2, row2);
                throw e;
            }
        }
    }
}
