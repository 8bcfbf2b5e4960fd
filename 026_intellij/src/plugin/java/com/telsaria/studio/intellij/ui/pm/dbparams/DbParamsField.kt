/*
 * Provides a text field whose browse button edits database connection parameters in a dialog, then
 * writes them back as one string. The string is parsed into the dialog's initial list and rebuilt
 * from its result, both shaped by the separators of the current dbType.
 */
package com.telsaria.studio.intellij.ui.pm.dbparams

import com.telsaria.studio.backend.model.Param
import com.telsaria.studio.backend.model.ParamModel
import com.telsaria.studio.backend.model.dbtype.DbType
import com.telsaria.studio.intellij.ui.dialog.ParamDialog
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import javax.swing.Icon

class DbParamsField(val project: Project?) : TextFieldWithBrowseButton() {

    /**
     * Supplies the start and parameter separators; while null, parsing yields no parameters.
     */
    var dbType: DbType? = null

    init {
        this.button.isFocusable = true
        this.button.addActionListener {
            val startSeparator = dbType?.startSeparator
            val dialog = createEditor()
            val showAndGet = dialog.showAndGet()
            if (showAndGet) {
                // An empty result clears the text. Otherwise, with start "?" and separator "&",
                // items a=1 and b with a blank value become "?a=1&b".
                text = if (dialog.getResultItems().isEmpty()) {
                    ""
                } else {
                    (dbType?.startSeparator ?: "") + dialog.getResultItems().joinToString(
                        separator = dbType?.paramSeparator ?: ""
                    ) { p -> p.name + if (p.value.isNotBlank()) "=" + p.value else "" }
                }
            }
        }
    }

    fun createEditor(): ParamDialog =
        ParamDialog(project, getParamsFromString())

    private fun getParamsFromString(): List<Param> {
        // Without a dbType, or with text lacking the start separator, the dialog opens with an
        // empty list.
        val startSeparator = dbType?.startSeparator ?: return listOf()
        val paramSeparator = dbType?.paramSeparator ?: return listOf()
        if (!text.startsWith(startSeparator)) return listOf()

        val s = text.substring(1)
        val iterable: Iterable<String> = s.split(paramSeparator)
        val destination = ArrayList<ParamModel?>()
        for (item in iterable) {
            val splitted = item.split("=")
            // "a" gives value "", "a=1" gives a pair, and "a=b=c" becomes null and is dropped
            // below.
            destination.add(when (splitted.size) {
                1 -> ParamModel(splitted[0], "")
                2 -> ParamModel(splitted[0], splitted[1])
                else -> null
            })
        }
        return destination.filterNotNull().toList()
    }

    /**
     * The same icon is returned whether or not the button is hovered.
     */
    override fun getDefaultIcon(): Icon {
        return AllIcons.General.Inline_edit
    }

    override fun getHoveredIcon(): Icon {
        return AllIcons.General.Inline_edit
    }

}
