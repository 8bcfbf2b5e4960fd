/*
 * Table model holding editable Locale rows in language-then-code column order; adding a row
 * appends a Locale with blank code and language.
 */
package com.telsaria.studio.intellij.ui.pm.locales

import com.telsaria.studio.backend.model.Locale
import com.intellij.util.SmartList
import com.intellij.util.ui.ListTableModel

class LocalesTableModel(items: List<Locale>) : ListTableModel<Locale>(
        arrayOf(
                LocaleLangColumn(),
                LocaleCodeColumn()
        ),
        SmartList<Locale>(items)
) {
    override fun addRow() {
        addRow(Locale("", ""))
    }
}
