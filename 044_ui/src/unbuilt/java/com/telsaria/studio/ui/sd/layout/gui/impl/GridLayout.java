/*
 * Keeps the properties of a grid element in the layout designer, on top of an editable grid
 * layout. Each setRows call keeps a list of GridRow objects at the same length and tells
 * registered RowsListeners about every row added or removed; other row and order changes reach
 * listeners only through the fire methods. The column count comes from a GridColumnsValue, either
 * from its count property or from the number of its child column values, whose flex values become
 * column expand ratios. A new grid is 2 by 2, and compress moves components left within each row
 * over empty cells and placeholders.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnsValue;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@VaadinComponent(com.vaadin.ui.GridLayout.class)
@DisplayName("grid")
public class GridLayout extends EditableGridLayout implements Container.Spacing, GuiComponent,
        GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64, XmlTagOwner {

    private Logger log = LoggerFactory.getLogger(getClass());

    private String id;
    /**
     * Row models in row order, created on the first setRows call and kept at the grid's row count
     * through setRows.
     */
    private List<GridRow> gridRows;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private GridColumnsValue columnsValue;
    private List<RowsListener> rowListeners = new ArrayList<>();
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private String css;
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public GridLayout() {
        // Starts with 2 rows, which builds two GridRow objects, and with 2 columns from a count of
        // "2", both with expand ratio 0.
        setRows(2);
        GridColumnsValue columnsValue = new GridColumnsValue();
        columnsValue.setPropertyValue("count", "2");
        setColumnsValue(columnsValue);
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // The model flag and the rendered enabled state change together; the getter reads the
        // field.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        setVisible(componentVisible);
    }

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> components = new ArrayList<>();
        // Walks the grid's children through its iterator and keeps only GuiComponents, returning a
        // new list on each call.
        for (Component component : this) {
            if (component instanceof GuiComponent) {
                components.add((GuiComponent) component);
            }
        }
        return components;
    }

    public GridColumnsValue getColumnsValue() {
        return columnsValue;
    }

    public void setColumnsValue(GridColumnsValue columnsValue) {
        // columnsValue must not be null; it is stored first and then decides the column layout.
        this.columnsValue = columnsValue;
        List<GridColumnValue> columnValues = columnsValue.getChildren();
        // Without child column values, the count property rules: "3" gives 3 columns, all with
        // ratio 0. A count like "abc" only logs a warning and keeps the old column count, yet the
        // ratios of the existing columns are still reset to 0. A null or empty count changes
        // nothing.
        if (columnValues.size() == 0) {
            String count = (String) columnsValue.getPropertyValue("count");
            if (!Strings.isNullOrEmpty(count)) {
                try {
                    setColumns(Integer.parseInt(count));
                } catch (NumberFormatException e) {
                    log.warn("Invalid columns count: {}", e.toString());
                }
                for (int i = 0; i < getColumns(); i++) {
                    setColumnExpandRatio(i, 0);
                }
            }
        } else {
            // With child column values, the column count equals their number; for example, three
            // children give 3 columns. A child's flex, which must be stored as a Float, becomes
            // that column's expand ratio, and a child without flex leaves its column's ratio
            // unchanged.
            setColumns(columnValues.size());
            for (int i = 0; i < columnValues.size(); i++) {
                GridColumnValue columnValue = columnValues.get(i);
                Float flex = (Float) columnValue.getPropertyValue("flex");
                if (flex != null) {
                    setColumnExpandRatio(i, flex);
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy; it is null only if setRows has never run.
     */
    public List<GridRow> getGridRows() {
        return gridRows;
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public void setRows(int rows) {
        // The grid is resized first, then the row models are brought to the same count and
        // listeners are notified.
        super.setRows(rows);
        updateGridRows(rows);
    }

    /**
     * Growing from 2 to 4 rows appends two rows at indices 2 and 3, makes this grid the owner of
     * each and reports each through rowAdded with its index. Shrinking from 4 to 2 removes the
     * last row, then the new last one, reporting each through rowRemoved. An equal count changes
     * nothing.
     */
    private void updateGridRows(int rows) {
        if (gridRows == null) {
            gridRows = new ArrayList<>();
        }

        if (rows > gridRows.size()) {
            for (int i = gridRows.size(); i < rows; i++) {
                GridRow row = new GridRow();
                gridRows.add(row);
                row.setOwnerGridLayout(this);

                // If this is reached from a superclass constructor, the field initializers of this
                // class have not run yet and rowListeners is still null; the check covers that
                // case.
                if (rowListeners != null) {
                    for (RowsListener rowsListener : rowListeners) {
                        rowsListener.rowAdded(this, row, gridRows.indexOf(row));
                    }
                }
            }
        } else {
            for (int i = gridRows.size(); i > rows; i--) {
                GridRow row = gridRows.remove(gridRows.size() - 1);
                if (rowListeners != null) {
                    for (RowsListener rowsListener : rowListeners) {
                        rowsListener.rowRemoved(this, row);
                    }
                }
            }
        }
    }

    /**
     * Nothing in this class calls this method, so code that reorders children must call it to keep
     * listeners in step.
     */
    public void fireChildrenOrderUpdated() {
        for (RowsListener rowListener : rowListeners) {
            rowListener.childrenOrderUpdated(this);
        }
    }

    /**
     * Likewise, code that reorders rows must call this method so listeners learn of the new row
     * order.
     */
    public void fireRowOrderChanged() {
        for (RowsListener rowListener : rowListeners) {
            rowListener.rowOrderChanged(this);
        }
    }

    public void addRowListener(RowsListener l) {
        // Duplicates are allowed, and a listener added twice is notified twice; removeRowListener
        // removes one occurrence per call.
        rowListeners.add(l);
    }

    public void removeRowListener(RowsListener l) {
        rowListeners.remove(l);
    }

    @Override
    public String getCss() {
        return css;
    }

    @Override
    public void setCss(String css) {
        this.css = css;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio is applied only when the parent is an ordered layout; otherwise it is just
        // stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    /**
     * Works row by row, left to right: an empty or LayoutPlaceHolder cell takes the first real
     * component to its right in the same row, so a row [A, empty, empty, B] becomes [A, B, empty,
     * empty]. Placeholders are never moved, and an OverlapsException ends the search for that
     * cell.
     */
    public void compress() {
        for (int y = 0; y < getRows(); y++) {
            for (int x = 0; x < getColumns(); x++) {
                Component component = getComponent(x, y);
                if ((component instanceof LayoutPlaceHolder) || component == null) {
                    // move the nearest real component of this row into the empty cell
                    for (int i = x + 1; i < getColumns(); i++) {
                        Component notNullComponent = getComponent(i, y);
                        if (notNullComponent != null && !(notNullComponent instanceof LayoutPlaceHolder)) {
                            try {
                                removeComponent(notNullComponent);
                                addComponent(notNullComponent, x, y);
                                break;
                            } catch (OverlapsException e) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        // Only stored; unlike GroupBox, this class does not push the caption to the rendered
        // component.
        this.componentCaption = componentCaption;
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }
}
