/*
 * Turns a drag-and-drop grid into a designer canvas where every cell not covered by a real
 * component holds a LayoutPlaceHolder. Each changing method keeps that rule. Growing the grid and
 * removing a component call fillEmptyCellsWithPlaceHolders, and adding a component first removes
 * or replaces the placeholders in its target cells. Shrinking strips placeholders from the dropped
 * rows or columns, and it throws SilentException when a real component still reaches into them.
 * When the width or height is undefined and every cell holds a placeholder, the placeholder in
 * cell (0,0) gets its default width or height.
 */
package com.telsaria.studio.ui.sd.layout.layouts;

import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.dd.GenericComponentDropHandler;
import com.telsaria.studio.ui.sd.layout.dd.GridLayoutDropHandler;
import com.vaadin.shared.Connector;
import com.vaadin.shared.ui.gridlayout.GridLayoutState;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;

import fi.jasoft.dragdroplayouts.DDGridLayout;
import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

import java.util.Map;

@AliasComponent(value = GridLayout.class)
public class EditableGridLayout extends DDGridLayout {

    /**
     * Vaadin's GridLayout starts with one column and one row, so the final call puts a single
     * placeholder in cell (0,0). Because the size was made undefined first, createPlaceHolder
     * gives that cell its default width and height.
     */
    public EditableGridLayout() {
        setSizeUndefined();
        setDragMode(LayoutDragMode.CLONE);
        setDropHandler(new GridLayoutDropHandler());
        setDropHandler(new GenericComponentDropHandler(this));
        fillEmptyCellsWithPlaceHolders();
    }

    @Override
    public void setColumns(int columns) {

        // When the counts are equal, neither branch runs and nothing changes.
        int tc = getColumns();

        // The superclass adds the columns first, so the fill loop can reach the new empty cells.
        if (tc < columns) {
            super.setColumns(columns);
            fillEmptyCellsWithPlaceHolders();
        } else if (tc > columns) {

            // Placeholders in the dropped columns must go before super.setColumns, which rejects a
            // shrink while a child lies outside the new bounds; here i is the column and k the
            // row.
            for (int i = columns; i < tc; i++) {
                for (int k = 0; k < getRows(); k++) {
                    if (getComponent(i, k) instanceof LayoutPlaceHolder) {
                        removeComponent(i, k);
                    }
                }
            }

            // Any child still reaching past the new count is a real component, e.g. a button
            // spanning columns 1–2 when shrinking from 3 columns to 2. The removed placeholders
            // are restored before throwing, so the grid is left as it was.
            for (Map.Entry<Connector, GridLayoutState.ChildComponentData> childComponentDataEntry : getState().childData.entrySet()) {
                if (childComponentDataEntry.getValue().column2 >= columns) {
                    fillEmptyCellsWithPlaceHolders();
                    throw new SilentException("Unable to remove 'columns' with components");
                }
            }

            super.setColumns(columns);

        }
    }

    @Override
    public void setRows(int rows) {
        // Same steps as setColumns with rows and columns swapped; getComponent takes (column,
        // row), so k is the column here.
        int tr = getRows();

        if (tr < rows) {
            super.setRows(rows);
            fillEmptyCellsWithPlaceHolders();
        } else if (tr > rows) {

            for (int i = rows; i < tr; i++) {
                for (int k = 0; k < getColumns(); k++) {
                    if (getComponent(k, i) instanceof LayoutPlaceHolder) {
                        removeComponent(k, i);
                    }
                }
            }

            for (Map.Entry<Connector, GridLayoutState.ChildComponentData> childComponentDataEntry : getState().childData.entrySet()) {
                // A child whose bottom edge is row 2 blocks a shrink to 2 rows.
                if (childComponentDataEntry.getValue().row2 >= rows) {
                    fillEmptyCellsWithPlaceHolders();
                    throw new SilentException("Unable to remove 'rows' with components");
                }
            }

            super.setRows(rows);

        }
    }

    @Override
    public void setWidth(float width, Unit unit) {
        super.setWidth(width, unit);

        // Only a placeholder at (0,0) is adjusted. A defined width (0 or more) collapses it to
        // 0px, while an undefined (negative) width restores its default only if every cell is a
        // placeholder.
        Component component = getComponent(0, 0);

        if (component instanceof LayoutPlaceHolder) {
            if (width >= 0)
                component.setWidth("0px");
            else {
                if (isEmpty())
                    ((LayoutPlaceHolder) component).setDefaultWidth();
            }
        }
    }

    @Override
    public void setHeight(float height, Unit unit) {
        super.setHeight(height, unit);

        // Mirrors setWidth for the height.
        Component component = getComponent(0, 0);

        if (component instanceof LayoutPlaceHolder) {
            if (height >= 0)
                component.setHeight("0px");
            else {
                if (isEmpty())
                    ((LayoutPlaceHolder) component).setDefaultHeight();
            }
        }
    }

    private LayoutPlaceHolder createPlaceHolder(int row, int column) {
        // Every placeholder starts at 100px by 30px. Only the one at row 0, column 0 takes the
        // default width or height, and only along an axis where the layout's own size is negative,
        // meaning undefined.
        LayoutPlaceHolder placeHolder = new LayoutPlaceHolder("100px", "30px");

        if (row == 0 && column == 0) {
            if (getWidth() < 0)
                placeHolder.setDefaultWidth();

            if (getHeight() < 0)
                placeHolder.setDefaultHeight();
        }

        return placeHolder;
    }

    private boolean rowEmpty(int row) {
        // A row counts as empty only when every cell holds a placeholder; a null cell or a real
        // component makes it non-empty.
        for (int z = 0; z < getColumns(); z++) {
            if (!(getComponent(z, row) instanceof LayoutPlaceHolder))
                return false;
        }

        return true;
    }

    private boolean columnEmpty(int column) {
        // Column counterpart of rowEmpty.
        for (int z = 0; z < getRows(); z++) {
            if (!(getComponent(column, z) instanceof LayoutPlaceHolder))
                return false;
        }

        return true;
    }

    private boolean isEmpty() {
        // Returns true for a grid with no rows; otherwise every row must pass rowEmpty.
        for (int z = 0; z < getRows(); z++) {
            if (!rowEmpty(z))
                return false;
        }

        return true;
    }

    public void fillEmptyCellsWithPlaceHolders() {

        // Walks row by row and gives each null cell a one-cell placeholder through this class's
        // five-argument addComponent. A cell spanned by a multi-cell component returns that
        // component, so it is left alone.
        for (int i = 0; i < getRows(); i++) {
            for (int k = 0; k < getColumns(); k++) {
                Component component = getComponent(k, i);
                if (component == null) {
                    addComponent(createPlaceHolder(i, k), k, i, k, i);
                }
            }
        }
    }

    @Override
    public void addComponent(Component c) {
        int tc = -1;
        int tr = -1;

        // Keeps the last placeholder in row-major order, the lowest row's rightmost one. In a 2x2
        // grid with placeholders at (0,0) and (1,1), c replaces the one at column 1, row 1. The
        // superclass places c only when no placeholder exists.
        for (int i = 0; i < getRows(); i++) {
            for (int k = 0; k < getColumns(); k++) {
                if (getComponent(k, i) instanceof LayoutPlaceHolder) {
                    tc = k;
                    tr = i;
                }
            }
        }

        if (tc == -1 && tr == -1)
            super.addComponent(c);
        else {
            super.replaceComponent(getComponent(tc, tr), c);
        }

    }

    @Override
    public void addComponent(Component c, int column, int row) {
        Component current = getComponent(column, row);

        // A placeholder at the target cell is swapped for c in place; a real occupant or an empty
        // cell is left to the superclass.
        if (current instanceof LayoutPlaceHolder)
            super.replaceComponent(getComponent(column, row), c);

        else super.addComponent(c, column, row);
    }

    @Override
    public void addComponent(Component c, int column1, int row1, int column2, int row2) {

        // Areas are inclusive, so column2 and row2 must be below the current counts; the grid
        // never grows here.
        if (column2 >= getColumns() || row2 >= getRows()) {
            throw new OutOfBoundsException(new Area(this, column1, row1, column2, row2));
        }

        // Check for overlapping regions (tolerates overlapping empty
        // cells)
        for (int col = column1; col <= column2; col++) {
            for (int row = row1; row <= row2; row++) {
                final Component part = getComponent(col, row);
                // Cells holding c itself or a placeholder are allowed. Any other occupant aborts
                // the add before the grid is touched, and the exception reports that occupant's
                // area.
                if (part != null && part != c) {
                    if (!(part instanceof LayoutPlaceHolder))
                        throw new OverlapsException(getComponentArea(part));
                }
            }
        }

        // Temporarily remove to avoid overlap with itself
        final Area oldArea = getComponentArea(c);

        // oldArea is null when c is not yet in the grid; otherwise it is c's current span. These
        // three are set only if c lies inside the target area and is removed below.
        AbstractComponent component = null;
        Object oldData = null;
        Alignment alignment = null;
        try {


            // Clears the target area. Placeholders are removed outright. c is removed with its
            // data set to ComponentHierarchy.IGNORE_CHANGE, after its alignment and previous data
            // are saved.
            for (int col = column1; col <= column2; col++) {
                for (int row = row1; row <= row2; row++) {
                    Component part = getComponent(col, row);
                    if (part instanceof LayoutPlaceHolder)
                        super.removeComponent(part);
                    else if (part == c) {
                        alignment = getComponentAlignment(part);
                        component = (AbstractComponent) c;
                        oldData = component.getData();
                        component.setData(ComponentHierarchy.IGNORE_CHANGE);
                        super.removeComponent(component);
                    }
                }
            }


            super.addComponent(c, column1, row1, column2, row2);

            // Reapplies the alignment c had before its temporary removal.
            if (alignment != null)
                setComponentAlignment(c, alignment);

            // Adjust any empty cells to fit with new component
            if (oldArea != null && (oldArea.getColumn2() > column2 || oldArea.getRow2() > row2
                    || oldArea.getColumn1() < column1 || oldArea.getRow1() < row1)) {
                // Each cell of the old span outside the new one gets a fresh placeholder;
                // shrinking c from columns 0–2 to 0–1 on row 0 refills only (2,0).
                for (int col = oldArea.getColumn1(); col <= oldArea.getColumn2(); col++) {
                    for (int row = oldArea.getRow1(); row <= oldArea.getRow2(); row++) {
                        if (col > column2 || row > row2 || col < column1 || row < row1) {
                            super.addComponent(createPlaceHolder(row, col), col, row, col, row);
                        }
                    }
                }
            }
        } finally {

            // Runs even when the add throws, so c never keeps the IGNORE_CHANGE marker.
            if (component != null)
                component.setData(oldData);
        }
    }


    @Override
    public void removeComponent(Component component) {

        Area area = getComponentArea(component);

        // A component that is not a child has no area and is ignored.
        if (area == null)
            return;

        super.removeComponent(component);

        // A removed real component leaves a placeholder in every cell of its former area.
        // Removing a placeholder adds none.
        if (!(component instanceof LayoutPlaceHolder))
            fillEmptyCellsWithPlaceHolders();

        if (isEmpty()) {

            // With only placeholders left, cell (0,0) holds one, and it gets its default width or
            // height along each axis the layout leaves undefined.
            if (getWidth() < 0 || getHeight() < 0) {

                if (getWidth() < 0)
                    ((LayoutPlaceHolder) getComponent(0, 0)).setDefaultWidth();

                if (getHeight() < 0)
                    ((LayoutPlaceHolder) getComponent(0, 0)).setDefaultHeight();

            }
        }
    }


}
