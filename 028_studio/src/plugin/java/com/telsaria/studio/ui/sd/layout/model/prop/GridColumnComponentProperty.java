/*
 * Exposes a child's starting column in a GridLayout as an editable property. Reading takes the
 * left column of the child's area. Writing re-adds the child at the new column with the same width
 * and rows, and puts it back if the grid refuses. Nothing is read from or written to XML.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout.Area;
import com.vaadin.ui.GridLayout.OutOfBoundsException;
import com.vaadin.ui.GridLayout.OverlapsException;

import org.apache.commons.lang.StringUtils;

public class GridColumnComponentProperty extends LayoutComponentProperty {

    public GridColumnComponentProperty() {
        super("column", null, GridLayout.class);
    }

    @Override
    public Object getValue(Component c) {
        if (c.getParent() instanceof GridLayout) {
            return ((GridLayout) c.getParent()).getComponentArea(c).getColumn1();
        }
        return null;
    }

    @Override
    public void setInModel(ComponentModel componentModel, Object value) {
        componentModel.setProperty(this, value);
    }

    @Override
    public void setValue(Component c, Object value) {
        // A null component or a parent that is not a GridLayout leaves everything unchanged.
        if (c == null || !(c.getParent() instanceof GridLayout)) {
            return;
        }
        GridLayout gridLayout = (GridLayout) c.getParent();
        // An empty string changes nothing; any other text must parse as an int, or parseInt throws
        // NumberFormatException. Columns count from 0.
        if (!StringUtils.isEmpty(value.toString())) {
            int newColumn = Integer.parseInt(value.toString());
            if (newColumn < 0) {
                throw new IllegalArgumentException("Minimum value for column - 0");
            }

            Area a = gridLayout.getComponentArea(c);
            if (a == null) {
                return;
            }
            // The old corners are kept so that the child can be put back where it was if the move
            // fails.
            int previousColumn = a.getColumn1();
            int row = a.getRow1();
            int column2 = a.getColumn2();
            int row2 = a.getRow2();
            try {
                // The width and rows are kept, so the component moves. For example, columns 1 to 3
                // moved to column 2 become 2 to 4.
                gridLayout.addComponent(c, newColumn, row, newColumn + (column2 - previousColumn), row2);
                // The order update is fired only after a move that succeeded.
                gridLayout.fireChildrenOrderUpdated();
            } catch (OverlapsException oe) {
                // The child returns to its old area and the exception is rethrown, so the caller
                // sees the error while the layout keeps its previous state.
                gridLayout.addComponent(c, previousColumn, row, column2, row2);
                throw oe;
            } catch (OutOfBoundsException oe) {
                gridLayout.addComponent(c, previousColumn, row, column2, row2);
                throw oe;
            }

        }
    }

    @Override
    public void _toXml(XmlTag tag, Object value) {
    }

    @Override
    public String fromXml(XmlTag tag) {
        return null;
    }
}
