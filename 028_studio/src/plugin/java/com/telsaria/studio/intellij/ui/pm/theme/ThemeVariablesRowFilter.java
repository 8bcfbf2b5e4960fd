/*
 * Keeps a theme-variable row visible only when the variable's name contains the text typed into
 * the editor's search field.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

import org.apache.commons.lang.StringUtils;

class ThemeVariablesRowFilter extends RowFilter<TableModel, Integer> {

    private static final int NAME_COL_IDX = 0;

    private final String filterText;
    final ThemeVariablesEditor editor;


    ThemeVariablesRowFilter(ThemeVariablesEditor editor, String filterText) {
        super();
        this.editor = editor;
        this.filterText = filterText;
    }

    @Override
    public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
        String name = entry.getStringValue(NAME_COL_IDX);

        // Matching is a case-sensitive substring test. The filter "color" keeps "button-color" but
        // hides "Color". Blank or whitespace-only filter text keeps every row.
        return StringUtils.isBlank(filterText) || name.contains(filterText);
    }
}
