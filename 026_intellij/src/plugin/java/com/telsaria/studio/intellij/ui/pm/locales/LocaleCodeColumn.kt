/*
 * Exposes a Locale's code as a string table column that is editable on every row, reading and
 * writing the code property directly.
 */
package com.telsaria.studio.intellij.ui.pm.locales

import com.telsaria.studio.backend.model.Locale
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.intellij.util.ui.ColumnInfo

/**
 * The code of a locale row, edited in place.
 */
class LocaleCodeColumn : ColumnInfo<Locale, String>(PmResourceBundle.message("LocaleEditor.localesTable.columns.code")) {
    override fun valueOf(item: Locale): String = item.code

    override fun isCellEditable(item: Locale): Boolean = true

    override fun setValue(item: Locale, value: String?) {
        // A null cell value is stored as an empty code.
        item.code = value ?: ""
    }
}
