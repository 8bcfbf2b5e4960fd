/*
 * Grid container for the layout designer that wraps the editable Vaadin grid and keeps a list of
 * GridRow objects in step with the row count. Every setRows call goes through updateGridRows,
 * which appends or trims GridRow entries at the end and tells each RowsListener about each added
 * or removed row. Column count and expand ratios come from a GridColumnsValue model applied in
 * setColumnsValue. Enabled and visible flags are stored and also pushed to the Vaadin component,
 * while id, caption, icon, style name and inheritance data are only held here.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@VaadinComponent(com.vaadin.ui.GridLayout.class)
@DisplayName("grid")
public class GridLayout extends EditableGridLayout implements GuiComponent,
        Container.Spacing, GuiComponent.HasIcon64, GuiComponent.HasCaptionAndDescription64 {

    private Logger log = LoggerFactory.getLogger(getClass());

    private String id;
    /**
     * One GridRow per grid row, in index order; it has no initializer, so updateGridRows creates
     * it on first use.
     */
    private List<GridRow> gridRows;

    /**
     * Starts null, as no initializer sets it.
     */
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;


    private GridColumnsValue columnsValue;

    /**
     * Listeners are told of row additions and removals and of row and children order changes, in
     * registration order.
     */
    private List<RowsListener> rowListeners = new ArrayList<>();

    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }


    @Override
    public void setComponentStyleName(String name) {
        componentStyleName = name;
    }

    private String icon;
    private String componentCaption;

    /**
     * Starts as a 2 by 2 grid: setRows(2) creates two GridRow entries, and a columns model with
     * count "2" and no children sets two columns with expand ratio 0.
     */
    public GridLayout() {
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
        List<GuiComponent> list = new ArrayList<>();
        for (Iterator<Component> it = iterator(); it.hasNext();) {
            Component component = it.next();
            if (component instanceof GuiComponent){
                list.add((GuiComponent) component);
            }
        }
        return list;
    }

    public GridColumnsValue getColumnsValue() {
        return columnsValue;
    }

    /**
     * Applies a columns model to the grid. With no child column values, the count property decides
     * the column count; with children, each child is one column and its flex becomes that column's
     * expand ratio.
     */
    public void setColumnsValue(GridColumnsValue value) {
        this.columnsValue = value;

        List<ValueModel> columnsList = value.getChildren();
        // Example: count "3" gives three columns, each reset to ratio 0. An unparsable count such
        // as "x" logs a warning and keeps the current column count, whose ratios are still reset
        // to 0; a null or empty count changes nothing.
        if (columnsList.size() == 0) {
            String count = (String) value.getPropertyValue("count");
            if (!Strings.isNullOrEmpty(count)){
                try{
                    setColumns(Integer.parseInt(count));
                } catch (NumberFormatException e){
                    log.warn("Invalid columns count: {}", e.toString());
                }
                for (int i = 0; i < getColumns(); i++) {
                    setColumnExpandRatio(i, 0);
                }
            }
        } else {
            // Example: children with flex 1.0, null and 2.0 give three columns with ratios 1,
            // unchanged and 2; a null flex leaves that column's current ratio as it was.
            setColumns(columnsList.size());
            for (int i = 0; i < columnsList.size(); i++){
                GridColumnValue columnValue = (GridColumnValue) columnsList.get(i);
                Float flex = (Float) columnValue.getPropertyValue("flex");
                if (flex != null){
                    setColumnExpandRatio(i, flex);
                }
            }
        }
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
        super.setRows(rows);
        updateGridRows(rows);
    }

    /**
     * Changes only the tail: growing appends new rows and shrinking drops the last ones, so
     * existing rows keep their objects and indexes.
     */
    private void updateGridRows(int rows) {
        // gridRows and rowListeners are checked for null because a call made before this class's
        // field initializers run would see them unset.
        if (gridRows == null){
            gridRows = new ArrayList<>();
        }

        if (rows > gridRows.size()){
            for (int i = gridRows.size(); i < rows; i++){
                // setParent accepts this because GridRow requires a GridLayout parent. Example:
                // growing from 2 to 4 rows sends rowAdded with index 2, then with index 3.
                GridRow row = new GridRow();
                gridRows.add(row);
                row.setParent(this);
                if (rowListeners != null){
                    for (RowsListener listener: rowListeners){
                        listener.rowAdded(this, row, gridRows.indexOf(row));
                    }
                }
            }
        } else if (rows < gridRows.size()){
            // Example: shrinking from 4 to 1 removes the rows at indexes 3, 2 and 1 in that order,
            // each followed by rowRemoved.
            for (int i = gridRows.size(); i > rows; i--){
                GridRow removed = gridRows.remove(gridRows.size() - 1);
                if (rowListeners != null){
                    for (RowsListener listener: rowListeners){
                        listener.rowRemoved(this, removed);
                    }
                }
            }
        }
    }

    /**
     * Notifies each registered listener, in registration order, that the order of children
     * changed.
     */
    public void fireChildrenOrderUpdated(){
        for (RowsListener listener: rowListeners){
            listener.childrenOrderUpdated(this);
        }
    }

    public void fireRowOrderChanged() {
        for (RowsListener listener: rowListeners){
            listener.rowOrderChanged(this);
        }
    }

    public void addRowListener(RowsListener listener){
        rowListeners.add(listener);
    }

    public void removeRowListener(RowsListener listener){
        rowListeners.remove(listener);
    }

    /**
     * Shifts real components left within each row to fill empty cells. A cell counts as empty when
     * it holds nothing or a LayoutPlaceHolder. For each such cell, the scan looks right for the
     * first real component, removes it and adds it at the empty cell; an OverlapsException from
     * the add ends the scan for that cell. Example: a row holding nothing, A, B first moves A to
     * column 0, then B into A's old cell, ending as A, B, nothing.
     */
    public void compress() {
        for(int r=0; r<getRows(); r++) {
            for(int c=0; c<getColumns(); c++) {
                Component curEmptyCell = getComponent(c,r);
                if(curEmptyCell instanceof LayoutPlaceHolder || curEmptyCell == null) {
                    for(int curColumn = c + 1; curColumn < getColumns(); curColumn++) {
                        Component curRealComponent = getComponent(curColumn, r);
                        if(curRealComponent != null && !(curRealComponent instanceof LayoutPlaceHolder)) {
                            try {
                                removeComponent(curRealComponent);
                                addComponent(curRealComponent, c, r);
                                break;
                            } catch(OverlapsException e) {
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
    public void setComponentCaption(String caption) {
        this.componentCaption = caption;
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }


    /**
     * Receives row list changes from updateGridRows and the order events sent by the two fire
     * methods; rowAdded gets the new row's index in gridRows.
     */
    public static interface RowsListener {
        void rowAdded(GridLayout gridLayout, GridRow row, int index);

        void rowRemoved(GridLayout gridLayout, GridRow row);

        void childrenOrderUpdated(GridLayout gridLayout);

        void rowOrderChanged(GridLayout gridLayout);
    }
}
