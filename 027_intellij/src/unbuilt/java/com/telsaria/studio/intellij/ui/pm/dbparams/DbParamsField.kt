/*
 * A text field whose button opens a ParamDialog filled with parameters parsed from the current
 * text. When the dialog is confirmed, its result is written back as text. Both directions use
 * dbType's startSeparator and paramSeparator. Without a dbType, parsing gives no parameters and
 * joining uses empty separators.
 */
package com.telsaria.studio.intellij.ui.pm.dbparams

import com.telsaria.studio.backend.model.Param
import com.telsaria.studio.backend.model.ParamModel
import com.telsaria.studio.backend.model.dbtype.DbType
import com.telsaria.studio.intellij.ui.dialog.ParamDialog
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton

class DbParamsField(val project: Project?) : TextFieldWithBrowseButton() {
    var dbType: DbType? = null

    init {
        button.isFocusable = true
        button.addActionListener {
            createEditor().let {
                if (it.showAndGet()) {
                    // For example, with start separator "?" and separator "&", params a=1 and b
                    // with a blank value become "?a=1&b". An empty result clears the text, and
                    // cancelling leaves it unchanged.
                    text = when {
                        it.resultItems.isEmpty() -> ""
                        else -> "${dbType?.startSeparator ?: ""}${
                            it.resultItems.joinToString(dbType?.paramSeparator ?: "") { param ->
                                "${param.name}${if (param.value.isBlank().not()) "=${param.value}" else ""}"
                            }
                        }"
                    }
                }
            }
        }
    }

    fun createEditor(): ParamDialog = ParamDialog(project, paramsFromString)

    private val paramsFromString: List<Param>
        get() {
            val dbType = dbType ?: return listOf()
            if (text.startsWith(dbType.startSeparator).not()) return listOf()
            return text.substring(1).split(dbType.paramSeparator).mapNotNull {
                val splitted = it.split("=")
                // A piece like "x" gives name x with an empty value, while "a=b=c" splits into
                // three parts and is dropped.
                when (splitted.size) {
                    1 -> ParamModel(splitted[0], "")
                    2 -> ParamModel(splitted[0], splitted[1])
                    else -> null
                }
            }
        }


    override fun getDefaultIcon() = AllIcons.General.Inline_edit
    override fun getHoveredIcon() = AllIcons.General.Inline_edit
}
