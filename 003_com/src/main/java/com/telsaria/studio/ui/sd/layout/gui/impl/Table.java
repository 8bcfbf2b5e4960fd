/*
 * Designer model of a data table. Most table options (selection, editing, column control, context
 * menu, cell layout, aggregation, row header mode) are plain fields with defaults. Column header
 * visibility has no field: it is read from and written to the wrapped table's header mode. The
 * class also declares the data source as the table's one required property.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;

import java.util.Collections;
import java.util.List;

@VaadinComponent(com.vaadin.ui.Table.class)
@DisplayName("table")
public class Table extends AbstractTable implements HasRequiredProperties {

    private boolean presentations;
    private boolean multiselect;
    private boolean columnControlVisible = true;
    private boolean editable;
    private boolean contextMenuEnabled = true;
    private boolean multiLineCells = false;
    private boolean aggregatable = false;
    /**
     * Row header mode is kept as a name string, with "NONE" as the default.
     */
    private String rowHeaderMode = "NONE";
    private boolean showSelection = true;

    public boolean isPresentations() {
        return presentations;
    }

    public void setPresentations(boolean presentations) {
        this.presentations = presentations;
    }

    public boolean isMultiselect() {
        return multiselect;
    }

    public void setMultiselect(boolean multiselect) {
        this.multiselect = multiselect;
    }

    public boolean isColumnControlVisible() {
        return columnControlVisible;
    }

    public void setColumnControlVisible(boolean columnControlVisible) {
        this.columnControlVisible = columnControlVisible;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isMultiLineCells() {
        return multiLineCells;
    }

    public void setMultiLineCells(boolean multiLineCells) {
        this.multiLineCells = multiLineCells;
    }

    public boolean isAggregatable() {
        return aggregatable;
    }

    public void setAggregatable(boolean aggregatable) {
        this.aggregatable = aggregatable;
    }

    public boolean isContextMenuEnabled() {
        return contextMenuEnabled;
    }

    public void setContextMenuEnabled(boolean contextMenuEnabled) {
        this.contextMenuEnabled = contextMenuEnabled;
    }

    public String getRowHeaderMode() {
        return rowHeaderMode;
    }

    public void setRowHeaderMode(String rowHeaderMode) {
        this.rowHeaderMode = rowHeaderMode;
    }

    public boolean isShowSelection() {
        return showSelection;
    }

    public void setShowSelection(boolean showSelection) {
        this.showSelection = showSelection;
    }

    public boolean isColumnHeaderVisible() {
        // Any header mode other than HIDDEN counts as visible, so a table whose mode was set
        // elsewhere to ID also reports true.
        return table.getColumnHeaderMode() != com.vaadin.ui.Table.ColumnHeaderMode.HIDDEN;
    }

    public void setColumnHeaderVisible(boolean columnHeaderVisible) {
        // Turning headers on always selects EXPLICIT_DEFAULTS_ID, so a non-hidden mode that was in
        // place before hiding is not restored when the headers are shown again.
        table.setColumnHeaderMode(columnHeaderVisible ? com.vaadin.ui.Table.ColumnHeaderMode.EXPLICIT_DEFAULTS_ID
                : com.vaadin.ui.Table.ColumnHeaderMode.HIDDEN);
    }

    @Override
    public List<ComponentProperty> getRequiredProperties() {
         // The returned list is immutable, so callers cannot add further required properties to
         // it.
         return Collections.singletonList(GuiComponentProperties.TABLE_DATASOURCE);
    }
}
