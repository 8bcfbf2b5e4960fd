/*
 * Grid container for the layout designer, built on an editable Vaadin grid. It keeps a GridRow
 * object for each grid row and tells RowsListeners when rows are added or removed through setRows.
 * It also notifies them of order changes when the fire methods are called. The column count and
 * column expand ratios come from a GridColumnsValue, which holds either a plain count or one
 * GridColumnValue per column. addComponent fills placeholder cells before appending. compress and
 * addComponentWithSpan move or place components into cells that are empty or hold a placeholder.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.diagnostic.Logger;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout.OverlapsException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.GridLayout.class)
@DisplayName("grid")
public class GridLayout extends EditableGridLayout implements Container.Spacing,
                                                              GuiComponent,
                                                              GuiComponent.HasCaptionAndDescription64,
                                                              GuiComponent.HasIcon64,
                                                              XmlTagOwner {
    /**
     * Used only to warn about a columns count that does not parse.
     */
    private Logger log = Logger.getInstance(getClass());

    private String id;
    /**
     * One GridRow per grid row, created on first use in updateGridRows and kept in step only
     * through setRows.
     */
    private List<GridRow> gridRows;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private GridColumnsValue columnsValue;
    /**
     * Called in registration order. A listener added twice is called twice, and removeRowListener
     * removes only its first occurrence.
     */
    private List<RowsListener> rowListeners = new ArrayList<>();

    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    /**
     * Defaults to no margins; it is stored beside Vaadin's value so getMargin returns what was
     * last set.
     */
    private MarginInfo marginInfo = new MarginInfo(false);
    private boolean spacing;
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    /**
     * Builds a 2 by 2 grid: setRows(2) creates two GridRow entries while no listener is registered
     * yet, then a count of "2" sets two columns.
     */
    public GridLayout() {
        setRows(2);
        GridColumnsValue gridColumnsValue = new GridColumnsValue();
        gridColumnsValue.setPropertyValue("count", "2");
        setColumnsValue(gridColumnsValue);
    }

    @Override
    public void addComponent(Component c) {
        // fill the first placeholder cell, if any, before appending
        for (int row = 0; row < getRows(); row++) {
            for (int col = 0; col < getColumns(); col++) {
                // The scan runs row by row, left to right. In a 2 by 2 grid with placeholders at
                // column 1 row 0 and column 0 row 1, the new component replaces the one at column
                // 1 row 0.
                if (getComponent(col, row) instanceof LayoutPlaceHolder) {
                    super.replaceComponent(getComponent(col, row), c);
                    return;
                }
            }
        }
        // With no placeholder left, the parent's addComponent decides where the component goes.
        super.addComponent(c);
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
        // Returns a new list on each call; children that are not GuiComponent are skipped.
        List<GuiComponent> components = new ArrayList<>();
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
        List<ValueModel> children = columnsValue.getChildren();
        // With no per-column children, the count property alone decides the number of columns.
        if (children.size() == 0) {
            String propertyValue = columnsValue.getPropertyValue("count");
            if (!Strings.isNullOrEmpty(propertyValue)) {
                // When the count does not parse, for example "abc", the column count stays as it
                // was and only a warning is logged.
                try {
                    setColumns(Integer.parseInt(propertyValue));
                } catch (NumberFormatException e) {
                    log.warn("Invalid columns count", e);
                }
                // Every column's expand ratio is reset to 0, so flex values set earlier do not
                // carry over.
                for (int i = 0; i < getColumns(); i++) {
                    setColumnExpandRatio(i, 0);
                }
            }
        } else {
            // One column per child. Children with flex 1, null and 2 give three columns, with
            // ratios 1 and 2 on columns 0 and 2. Column 1 keeps whatever ratio it had before.
            setColumns(children.size());
            for (int i = 0; i < children.size(); i++) {
                // Each child must be a GridColumnValue; any other type makes this cast throw.
                GridColumnValue columnValue = (GridColumnValue) children.get(i);
                Float flex = columnValue.getPropertyValue("flex");
                if(flex != null) {
                    setColumnExpandRatio(i, flex);
                }
            }
        }
        // The value is stored even when the count was empty or could not be parsed.
        this.columnsValue = columnsValue;
    }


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
        // The row list is updated only after the parent accepts the new count, so if super.setRows
        // throws, gridRows stays as it was.
        super.setRows(rows);
        updateGridRows(rows);
    }

    /**
     * Grows or shrinks the list at its end to match the row count. Going from 2 to 4 appends rows
     * at indexes 2 and 3. Going from 4 to 1 removes the rows at indexes 3, 2 and 1, in that order.
     * An equal count changes nothing.
     */
    private void updateGridRows(int rows) {
        if (gridRows == null) {
            gridRows = new ArrayList<>();
        }
        if (rows > gridRows.size()) {
            for (int i = gridRows.size(); i < rows; i++) {
                GridRow gridRow = new GridRow();
                gridRows.add(gridRow);
                // Each new row is linked to this grid before listeners hear about it.
                gridRow.setParent(this);
                if (rowListeners != null) {
                    for (RowsListener listener : rowListeners) {
                        // The row has just been appended, so the index passed is its last
                        // position, i, in the list.
                        listener.rowAdded(this, gridRow, gridRows.indexOf(gridRow));
                    }
                }
            }
        } else {
            for (int i = gridRows.size(); i > rows; i--) {
                // Rows are removed before rowRemoved is called, so listeners receive a row that is
                // no longer in gridRows.
                GridRow gridRow = gridRows.remove(gridRows.size() - 1);
                if (rowListeners != null) {
                    for (RowsListener listener : rowListeners) {
                        listener.rowRemoved(this, gridRow);
                    }
                }
            }
        }
    }

    /**
     * Only notifies the listeners; nothing is reordered here.
     */
    public void fireChildrenOrderUpdated() {
        for (RowsListener rowListener : rowListeners) {
            rowListener.childrenOrderUpdated(this);
        }
    }

    public void fireRowOrderChanged() {
        for (RowsListener rowListener : rowListeners) {
            rowListener.rowOrderChanged(this);
        }
    }

    public void addRowListener(RowsListener rowsListener) {
        rowListeners.add(rowsListener);
    }

    public void removeRowListener(RowsListener rowsListener) {
        rowListeners.remove(rowsListener);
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
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public MarginInfo getMargin() {
        return marginInfo;
    }

    @Override
    public void setMargin(MarginInfo marginInfo) {
        super.setMargin(marginInfo);
        this.marginInfo = marginInfo;
    }

    @Override
    public boolean isSpacing() {
        return spacing;
    }

    @Override
    public void setSpacing(boolean spacing) {
        super.setSpacing(spacing);
        this.spacing = spacing;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        if( getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout)getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    // shifts components left into empty cells and shrinks the column count to the longest row
    public void compress() {
        // maxCol ends up as the largest number of real components found in any one row after
        // shifting.
        int maxCol = 0;
        for (int row = 0; row < getRows(); row++) {
            int rowLength = 0;
            for (int col = 0; col < getColumns(); col++) {
                Component component = getComponent(col, row);
                // A null cell and a placeholder both count as a gap to fill.
                if (component instanceof LayoutPlaceHolder || component == null) {
                    // Looks right along the same row for the next real component. With a row of A,
                    // placeholder, B, B moves to column 1 and that row's length becomes 2.
                    for (int i = col + 1; i < getColumns(); i++) {
                        Component candidate = getComponent(i, row);
                        if (candidate != null && !(candidate instanceof LayoutPlaceHolder)) {
                            try {
                                removeComponent(candidate);
                                addComponent(candidate, col, row);
                                rowLength++;
                                break;
                            } catch (OverlapsException e) {
                                break;
                            }
                        }
                    }
                } else {
                    rowLength++;
                }
            }
            maxCol = Math.max(maxCol, rowLength);
        }
        // The column count shrinks to the longest row. In the example above, if 2 is the longest
        // row, the grid ends up with 2 columns.
        setColumns(maxCol);
    }

    /**
     * Places a component spanning columnSpan columns and rowSpan rows, starting at the first free
     * cell found from the given position.
     */
    public void addComponentWithSpan(Component component, int column, int row, int columnSpan, int rowSpan) {
        Component candidate;
        int targetCol = column;
        int targetRow = row;
        // Scans right along the row until a cell is null or holds a placeholder. If none is found,
        // targetCol ends at getColumns().
        for (; targetCol < getColumns(); targetCol++) {
            candidate = getComponent(targetCol, targetRow);
            if (candidate == null || candidate instanceof LayoutPlaceHolder) {
                break;
            }
        }

        // Moves down only while the cell at targetCol is occupied, so a free cell found in the
        // first scan keeps the given row.
        for (; targetRow < getRows(); targetRow++) {
            candidate = getComponent(targetCol, targetRow);
            if (candidate == null || candidate instanceof LayoutPlaceHolder) {
                break;
            }
        }
        // The span becomes inclusive end coordinates. Starting at column 0 row 0 with span 2 by 1,
        // when only column 0 is taken, the area runs from column 1 row 0 to column 2 row 0.
        addComponent(component, targetCol, targetRow, targetCol + (columnSpan - 1), targetRow + (rowSpan - 1));
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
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

    @Override
    public String getClassQualifiedName() {
        // Every instance reports this same fixed class name.
        return "com.telsaria.cuba.gui.components.GridLayout";
    }


    /**
     * rowAdded and rowRemoved are fired from updateGridRows. rowOrderChanged and
     * childrenOrderUpdated are fired only when code calls the matching fire method.
     */
    public interface RowsListener {
        void rowAdded(GridLayout layout, GridRow row, int index);

        void rowRemoved(GridLayout layout, GridRow row);

        void rowOrderChanged(GridLayout layout);

        void childrenOrderUpdated(GridLayout layout);
    }
}
