/*
 * The designer's "dataGrid" component, built on AbstractTable, which holds grid options as
 * properties and adds two enums with lenient parsers. Header visibility has no field. It is read
 * from and written to the column header mode of the inherited Vaadin table, and the other options
 * are only stored. Column ids come from the column model's id, falling back to its "property"
 * value.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

import org.apache.commons.lang.StringUtils;

@DisplayName("dataGrid")
public class DataGrid extends AbstractTable {

    /**
     * Defaults: collapsing allowed, animated resizing, no frozen columns, the editor off and
     * buffered. selectionMode has no initializer and stays null until set, even though
     * SelectionMode.parse falls back to SINGLE.
     */
    private boolean columnsCollapsingAllowed = true;
    private ColumnResizeMode columnResizeMode = ColumnResizeMode.ANIMATED;
    private int frozenColumnCount;
    private SelectionMode selectionMode;
    private boolean editorEnabled = false;
    private boolean editorBuffered = true;
    private String editorSaveCaption;
    private String editorCancelCaption;

    @Override
    protected String getColumnId(ValueModel column) {
        String id = column.getId();
        if (Strings.isNullOrEmpty(id)) {
            id = (String) column.getPropertyValue("property");
        }
        return id;
    }

    public boolean isColumnsCollapsingAllowed() {
        return columnsCollapsingAllowed;
    }

    public void setColumnsCollapsingAllowed(boolean columnsCollapsingAllowed) {
        this.columnsCollapsingAllowed = columnsCollapsingAllowed;
    }

    public ColumnResizeMode getColumnResizeMode() {
        return columnResizeMode;
    }

    public void setColumnResizeMode(ColumnResizeMode columnResizeMode) {
        this.columnResizeMode = columnResizeMode;
    }

    public int getFrozenColumnCount() {
        return frozenColumnCount;
    }

    public void setFrozenColumnCount(int frozenColumnCount) {
        this.frozenColumnCount = frozenColumnCount;
    }

    public boolean isHeaderVisible() {
        // Any header mode other than HIDDEN counts as visible, so a mode set on the table from
        // elsewhere is still reported correctly.
        return table.getColumnHeaderMode() != com.vaadin.ui.Table.ColumnHeaderMode.HIDDEN;
    }

    public void setHeaderVisible(boolean headerVisible) {
        // true selects EXPLICIT_DEFAULTS_ID, under which Vaadin shows an explicitly set header and
        // otherwise the column id; false hides the header row.
        table.setColumnHeaderMode(headerVisible ? com.vaadin.ui.Table.ColumnHeaderMode.EXPLICIT_DEFAULTS_ID
            : com.vaadin.ui.Table.ColumnHeaderMode.HIDDEN);
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(SelectionMode selectionMode) {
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

    public enum ColumnResizeMode {
        ANIMATED,
        SIMPLE;

        /**
         * Matches the exact, case-sensitive constant name through null-safe StringUtils.equals.
         * Null, unknown or differently cased input falls back to ANIMATED, so "SIMPLE" gives
         * SIMPLE but "simple" gives ANIMATED.
         */
        public static ColumnResizeMode parse(String name) {
            for (ColumnResizeMode columnResizeMode : values()) {
                if (StringUtils.equals(name, columnResizeMode.name())) {
                    return columnResizeMode;
                }
            }
            return ColumnResizeMode.ANIMATED;
        }
    }

    public enum SelectionMode {
        SINGLE,
        MULTI,
        MULTI_CHECK,
        NONE;

        /**
         * Uses the same exact, case-sensitive match as ColumnResizeMode.parse and falls back to
         * SINGLE. "MULTI_CHECK" gives MULTI_CHECK, while "multi", null or an empty string give
         * SINGLE.
         */
        public static SelectionMode parse(String name) {
            for (SelectionMode selectionMode : values()) {
                if (StringUtils.equals(name, selectionMode.name())) {
                    return selectionMode;
                }
            }
            return SelectionMode.SINGLE;
        }
    }
}
