/*
 * Exposes a Locale's language as a string table column that is editable on every row, reading and
 * writing the language property directly.
 */
package com.telsaria.studio.intellij.ui.pm.locales

import com.telsaria.studio.backend.model.Locale
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.intellij.util.ui.ColumnInfo

/**
 * The language of a locale row, edited in place.
 */
class LocaleLangColumn : ColumnInfo<Locale, String>(PmResourceBundle.message("LocaleEditor.localesTable.columns.language")) {
    override fun valueOf(item: Locale): String = item.language

    override fun isCellEditable(item: Locale): Boolean = true

    override fun setValue(item: Locale, value: String?) {
        // A null cell value is stored as an empty language.
        item.language = value ?: ""
    }
}
