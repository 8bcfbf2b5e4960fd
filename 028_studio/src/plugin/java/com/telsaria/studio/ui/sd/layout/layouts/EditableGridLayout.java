/*
 * Drag-and-drop grid layout, aliased to Vaadin's GridLayout, that fills cells not covered by a
 * real component with LayoutPlaceHolder instances. Adding a component swaps out the placeholders
 * it covers, removing or shrinking a component refills the cells it frees, and growing the grid
 * fills the new cells. A shrink is refused with a SilentException, after the grid has been
 * refilled, when a real component still reaches into the rows or columns being cut. The
 * placeholder at 0,0 follows whether the grid's width and height are undefined.
 */
package com.telsaria.studio.ui.sd.layout.layouts;

import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.vaadin.shared.Connector;
import com.vaadin.shared.ui.gridlayout.GridLayoutState.ChildComponentData;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;

import fi.jasoft.dragdroplayouts.DDGridLayout;
import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

import java.util.Map;

@AliasComponent(GridLayout.class)
public class EditableGridLayout extends DDGridLayout {

    /**
     * The size is made undefined before the fill, so the single placeholder for cell 0,0 of the
     * default one-by-one grid gets its default width and height.
     */
    public EditableGridLayout() {
        setSizeUndefined();
        setDragMode(LayoutDragMode.CLONE);
        fillEmptyCellsWithPlaceHolders();
    }

    @Override
    public void setColumns(int columns) {
        int prev = getColumns();
        if (prev < columns) {
            super.setColumns(columns);
            fillEmptyCellsWithPlaceHolders();
        } else if (prev > columns) {
            // Placeholders in the columns being cut are cleared first, so that only real
            // components can block the shrink.
            for (int i = columns; i < prev; i++) {
                for (int j = 0; j < getRows(); j++) {
                    if (getComponent(i, j) instanceof LayoutPlaceHolder) {
                        removeComponent(i, j);
                    }
                }
            }
            // Any child whose last column falls at or beyond the new count blocks the shrink.
            // Example: with 3 columns, a button over columns 1 to 2, and setColumns(2), column 2
            // loses its placeholders, the button's column2 of 2 is not below 2, so the cleared
            // cells are refilled and the grid keeps 3 columns.
            for (Map.Entry<Connector, ChildComponentData> connector : getState().childData.entrySet()) {
                ChildComponentData data = connector.getValue();
                if (data.column2 >= columns) {
                    fillEmptyCellsWithPlaceHolders();
                    throw new SilentException("Unable to remove 'columns' with components");
                }
            }
            super.setColumns(columns);
        }

    }

    @Override
    public void setRows(int rows) {
        int prev = getRows();
        if (prev < rows) {
            super.setRows(rows);
            fillEmptyCellsWithPlaceHolders();
        } else if (prev > rows) {
            // This mirrors setColumns for rows; getComponent takes the column first, so j is the
            // column index here.
            for (int i = rows; i < prev; i++) {
                for (int j = 0; j < getColumns(); j++) {
                    if (getComponent(j, i) instanceof LayoutPlaceHolder) {
                        removeComponent(j, i);
                    }
                }
            }
            for (Map.Entry<Connector, ChildComponentData> connector : getState().childData.entrySet()) {
                ChildComponentData data = connector.getValue();
                if (data.row2 >= rows) {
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
        Component component = getComponent(0, 0);
        if (component instanceof LayoutPlaceHolder) {
            // A placeholder at 0,0 is shrunk to 0px once the grid has any defined width. It gets
            // its default width back only when the width is undefined and no real component
            // remains.
            if (width >= 0) {
                component.setWidth("0px");
            } else if (isEmpty()) {
                ((LayoutPlaceHolder) component).setDefaultWidth();
            }
        }
    }

    @Override
    public void setHeight(float height, Unit unit) {
        super.setHeight(height, unit);
        Component component = getComponent(0, 0);

        if (component instanceof LayoutPlaceHolder) {
            if (height >= 0) {
                component.setHeight("0px");
            } else if (isEmpty()) {
                ((LayoutPlaceHolder) component).setDefaultHeight();
            }
        }
    }

    /**
     * Each placeholder is 100 by 30 pixels, except that the one at row 0, column 0 takes its
     * default width or height on each axis where the grid's size is undefined. Note that this
     * method takes the row before the column.
     */
    private LayoutPlaceHolder createPlaceHolder(int row, int col) {
        LayoutPlaceHolder placeHolder = new LayoutPlaceHolder("100px", "30px");
        if (row == 0 && col == 0) {
            if (getWidth() < 0) {
                placeHolder.setDefaultWidth();
            }
            if (getHeight() < 0) {
                placeHolder.setDefaultHeight();
            }
        }
        return placeHolder;
    }

    private boolean rowEmpty(int row) {
        for (int i = 0; i < getColumns(); i++) {
            // A null cell counts as not empty, because null is not a LayoutPlaceHolder.
            if (!(getComponent(i, row) instanceof LayoutPlaceHolder)) {
                return false;
            }
        }
        return true;
    }

    private boolean columnEmpty(int col) {
        for (int i = 0; i < getRows(); i++) {
            if (!(getComponent(col, i) instanceof LayoutPlaceHolder)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when every cell holds a placeholder; a null cell or any real component
     * makes the grid not empty.
     */
    private boolean isEmpty() {
        for (int i = 0; i < getRows(); i++) {
            if (!rowEmpty(i)) {
                return false;
            }
        }
        return true;
    }

    public void fillEmptyCellsWithPlaceHolders() {
        for (int i = 0; i < getRows(); i++) {
            for (int j = 0; j < getColumns(); j++) {
                Component component = getComponent(j, i);
                if (component == null) {
                    // Each null cell gets a one-cell placeholder through the five-argument
                    // addComponent; the empty cell means no overlap is found, and the new
                    // placeholder has no old area to refill.
                    addComponent(createPlaceHolder(i, j), j, i, j, i);
                }
            }
        }
    }

    @Override
    public void addComponent(Component component) {
        int col = -1;
        int row = -1;
        // The scan keeps the last placeholder found in row-major order. Example: placeholders at
        // columns 1 and 2 of row 0 and at column 0 of row 1 give column 0, row 1.
        for (int i = 0; i < getRows(); i++) {
            for (int j = 0; j < getColumns(); j++) {
                if (getComponent(j, i) instanceof LayoutPlaceHolder) {
                    col = j;
                    row = i;
                }
            }
        }
        // With no placeholder left, the component goes to the parent's add without a position.
        if(col == -1 && row == -1) {
            super.addComponent(component);
        } else {
            super.replaceComponent(getComponent(col, row), component);
        }
    }

    @Override
    public void addComponent(Component component, int column, int row) {
        // A placeholder at the target cell is replaced in place; an empty cell or any other
        // occupant falls through to the parent's add.
        if (getComponent(column, row) instanceof LayoutPlaceHolder) {
            super.replaceComponent(getComponent(column, row), component);
        } else
            super.addComponent(component, column, row);
    }

    @Override
    public void addComponent(Component component, int column1, int row1, int column2, int row2) {

        if (column2 >= getColumns() || row2 >= getRows()) {
            throw new OutOfBoundsException(new Area(this, column1, row1, column2, row2));
        }

        for (int col = column1; col <= column2; col++) {
            for (int row = row1; row <= row2; row++) {
                Component c = getComponent(col, row);
                // The component's own cells and placeholders may be overwritten; any other
                // occupant aborts the add before anything changes, and the exception reports that
                // occupant's area.
                if (c != null && c != component && !(c instanceof LayoutPlaceHolder)) {
                    throw new OverlapsException(getComponentArea(c));
                }
            }
        }

        // The area is read before the loop below detaches the component, because the old area is
        // needed afterwards to refill the cells the component leaves.
        final Area componentArea = getComponentArea(component);
        // Remove from old location if previously attached
        Alignment alignment = null;
        AbstractComponent vc = null;
        Object layoutData = null;
        try {
            for (int col = column1; col <= column2; col++) {
                for (int row = row1; row <= row2; row++) {
                    Component c = getComponent(col, row);
                    if (c instanceof LayoutPlaceHolder) {
                        super.removeComponent(c);
                    } else if (c == component) {
                        alignment = getComponentAlignment(c);
                        vc = (AbstractComponent) component;
                        layoutData = vc.getData();
                        vc.setData(LayoutDesigner.IGNORE_CHANGE);
                        super.removeComponent(vc);
                    }
                }
            }
            super.addComponent(component, column1, row1, column2, row2);

            if (alignment != null)
                setComponentAlignment(component, alignment);

            // If the component shrank or moved, its former cells outside the new area get
            // fresh placeholders. Example: columns 0..2 changed to 1..2 refills column 0.
            if (componentArea != null
                    && (componentArea.getColumn2() > column2 || componentArea.getRow2() > row2
                    || componentArea.getColumn1() < column1 || componentArea.getRow1() < row1)) {
                for (int col = componentArea.getColumn1(); col <= componentArea.getColumn2(); col++) {
                    for (int row = componentArea.getRow1(); row <= componentArea.getRow2(); row++) {
                        if (col > column2 || row > row2 || col < column1 || row < row1) {
                            // This goes straight to the parent's add, so these one-cell
                            // placeholders skip the checks and swaps above.
                            super.addComponent(createPlaceHolder(row, col), col, row, col, row);
                        }
                    }
                }
            }
        } finally {
            if (vc != null) {
                vc.setData(layoutData);
            }
        }
    }

    @Override
    public void removeComponent(Component component) {
        Area componentArea = getComponentArea(component);
        // The component is not a child of this grid, so nothing changes.
        if (componentArea == null) {
            return;
        }
        super.removeComponent(component);
        // Removing a placeholder leaves its cell empty instead of refilling it.
        if (!(component instanceof LayoutPlaceHolder)) {
            // Every cell of the area that was freed gets a placeholder.
            fillEmptyCellsWithPlaceHolders();
        }
        // Once only placeholders remain, the one at 0,0 gets back its default size on each
        // undefined axis; the cast holds because isEmpty has just found a placeholder in every
        // cell.
        if (isEmpty() && (getWidth() < 0 || getHeight() < 0)) {
            if(getWidth() < 0){
                ((LayoutPlaceHolder) getComponent(0, 0)).setDefaultWidth();
            }
            if(getHeight() < 0){
                ((LayoutPlaceHolder) getComponent(0, 0)).setDefaultHeight();
            }
        }
    }
}
