/*
 * Table model for the locale list, with a language column and a code column, plus a helper that
 * appends a blank row.
 */
package com.telsaria.studio.intellij.ui.pm.locales

import com.telsaria.studio.backend.model.Locale
import com.intellij.util.SmartList
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel

class LocalesTableModel(items: List<Locale>) : ListTableModel<Locale>(
        arrayOf<ColumnInfo<*, *>>(LocaleLangColumn(), LocaleCodeColumn()),
        SmartList(items)
) {

    /**
     * Appends a locale with both fields blank, which doValidate accepts.
     */
    fun addRow() {
        addRow(Locale("", ""))
    }
}
