/*
 * Holds the designer's table settings as plain flags and strings, with defaults in the field
 * initializers. Column-header visibility is the exception: it is read from and written to the
 * inherited table component. The datasource is declared as the one property a table requires.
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
    /**
     * Kept as a string with default "NONE"; the setter accepts any text without checking it.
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
        // Any header mode other than HIDDEN counts as visible, so a mode such as EXPLICIT set
        // elsewhere also reads as true.
        return table.getColumnHeaderMode() != com.vaadin.ui.Table.ColumnHeaderMode.HIDDEN;
    }

    public void setColumnHeaderVisible(boolean visible) {
        // true maps to EXPLICIT_DEFAULTS_ID and false to HIDDEN, so a mode the table had before is
        // not restored by setting true again.
        table.setColumnHeaderMode(visible ? com.vaadin.ui.Table.ColumnHeaderMode.EXPLICIT_DEFAULTS_ID :
                com.vaadin.ui.Table.ColumnHeaderMode.HIDDEN);
    }

    @Override
    public List<ComponentProperty> getRequiredProperties() {
        // An immutable one-element list, so callers cannot add to or remove from it.
        return Collections.singletonList(GuiComponentProperties.TABLE_DATASOURCE);
    }

    @Override
    public String getClassQualifiedName() {
        // Fixed class name string returned for this component.
        return "com.telsaria.cuba.gui.components.Table";
    }
}
