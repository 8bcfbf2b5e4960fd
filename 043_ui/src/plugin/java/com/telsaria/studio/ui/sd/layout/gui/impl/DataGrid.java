/*
 * Designer model of a data grid built on AbstractTable, holding grid settings such as column
 * collapsing, resize mode, frozen columns, selection mode and inline editor options in plain
 * fields. Header visibility is the exception: it is not stored here but read from and written to
 * the column header mode of the inherited table, so it always reflects the widget. Two nested
 * enums turn stored text into resize and selection modes, falling back to a default for
 * unrecognised text.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.vaadin.ui.Table;
import org.apache.commons.lang3.StringUtils;

@DisplayName("dataGrid")
public class DataGrid extends AbstractTable {

    private boolean columnsCollapsingAllowed = true;

    private DataGrid.ColumnResizeMode columnResizeMode = DataGrid.ColumnResizeMode.ANIMATED;

    private int frozenColumnCount;

    /**
     * Null until set, unlike SelectionMode.parse, which falls back to SINGLE.
     */
    private DataGrid.SelectionMode selectionMode;

    private boolean editorEnabled = false;

    private boolean editorBuffered = true;

    private String editorSaveCaption;

    private String editorCancelCaption;

    private boolean editorCrossFieldValidate = true;

    public boolean isEditorCrossFieldValidate() {
        return editorCrossFieldValidate;
    }

    public void setEditorCrossFieldValidate(boolean editorCrossFieldValidate) {
        this.editorCrossFieldValidate = editorCrossFieldValidate;
    }

    public boolean isColumnsCollapsingAllowed() {
        return columnsCollapsingAllowed;
    }

    public void setColumnsCollapsingAllowed(boolean columnsCollapsingAllowed) {
        this.columnsCollapsingAllowed = columnsCollapsingAllowed;
    }

    public DataGrid.ColumnResizeMode getColumnResizeMode() {
        return columnResizeMode;
    }

    public void setColumnResizeMode(DataGrid.ColumnResizeMode columnResizeMode) {
        this.columnResizeMode = columnResizeMode;
    }

    public int getFrozenColumnCount() {
        return frozenColumnCount;
    }

    public void setFrozenColumnCount(int frozenColumnCount) {
        this.frozenColumnCount = frozenColumnCount;
    }

    /**
     * Derived from the table rather than from a field: any header mode other than HIDDEN counts as
     * visible.
     */
    public boolean isHeaderVisible() {
        return table.getColumnHeaderMode() != Table.ColumnHeaderMode.HIDDEN;
    }

    /**
     * true selects EXPLICIT_DEFAULTS_ID and false selects HIDDEN, so setHeaderVisible(false)
     * followed by isHeaderVisible() returns false.
     */
    public void setHeaderVisible(boolean z) {
        table.setColumnHeaderMode(z ? Table.ColumnHeaderMode.EXPLICIT_DEFAULTS_ID : Table.ColumnHeaderMode.HIDDEN);
    }

    public DataGrid.SelectionMode getSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(DataGrid.SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    public boolean isEditorEnabled() {
        return editorEnabled;
    }

    public void setEditorEnabled(boolean editorEnabled) {
        this.editorEnabled = editorEnabled;
    }

    public boolean isEditorBuffered() {
        return editorBuffered;
    }

    public void setEditorBuffered(boolean editorBuffered) {
        this.editorBuffered = editorBuffered;
    }

    public String getEditorSaveCaption() {
        return editorSaveCaption;
    }

    public void setEditorSaveCaption(String editorSaveCaption) {
        this.editorSaveCaption = editorSaveCaption;
    }

    public String getEditorCancelCaption() {
        return editorCancelCaption;
    }

    public void setEditorCancelCaption(String editorCancelCaption) {
        this.editorCancelCaption = editorCancelCaption;
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.DataGrid";
    }

    public enum ColumnResizeMode {

        ANIMATED,

        SIMPLE;

        /**
         * Matches the exact, case-sensitive enum name using the null-safe StringUtils.equals.
         * parse("SIMPLE") gives SIMPLE, while parse("simple") and parse(null) fall through to
         * ANIMATED.
         */
        public static DataGrid.ColumnResizeMode parse(String value) {
            for (DataGrid.ColumnResizeMode columnResizeMode : ColumnResizeMode.values()) {
                if (StringUtils.equals(value, columnResizeMode.name()))
                    return columnResizeMode;
            }

            return ANIMATED;
        }
    }

    public enum SelectionMode {

        SINGLE,

        MULTI,

        MULTI_CHECK,

        NONE;

        /**
         * Same lookup as ColumnResizeMode.parse, with SINGLE as the fallback; parse("MULTI_CHECK")
         * gives MULTI_CHECK, while parse("multi") gives SINGLE.
         */
        public static DataGrid.SelectionMode parse(String value) {
            for (DataGrid.SelectionMode selectionMode : SelectionMode.values()) {
                if (StringUtils.equals(value, selectionMode.name()))
                    return selectionMode;
            }

            return SINGLE;
        }
    }
}
