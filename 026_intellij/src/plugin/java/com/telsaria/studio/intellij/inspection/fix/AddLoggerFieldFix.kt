/*
 * Base class for the logger quick fixes. It shares the family name, how a free logger field name
 * is chosen, and the protected-field preference.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.intellij.util.getContainingClass
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.ide.util.PropertiesComponent
import com.intellij.psi.PsiElement

abstract class AddLoggerFieldFix : LocalQuickFix {

    override fun getFamilyName(): String = name

    /**
     * Returns "log" when no class contains the element. Otherwise it appends 1, 2, ... until the
     * name matches none of the class's fields, inherited ones included. For example, existing
     * fields log and log1 give log2.
     */
    protected fun PsiElement.getLoggerFieldName(): String {
        val psiClass = this.getContainingClass() ?: return DEFAULT_LOGGER_FIELD_NAME

        val fieldNames = psiClass.allFields.mapNotNull { it.name }.toList()
        var iterNumber = 0
        var currentName = DEFAULT_LOGGER_FIELD_NAME
        while (currentName in fieldNames) {
            iterNumber++
            currentName = DEFAULT_LOGGER_FIELD_NAME + iterNumber
        }
        return currentName
    }

    /**
     * This is an IDE-wide property that the inject chooser also uses; an unset value counts as
     * false.
     */
    protected fun useProtected(): Boolean =
            PropertiesComponent.getInstance().isTrueValue("InjectObjectChooser.createProtectedFields")

    companion object {
        const val DEFAULT_LOGGER_FIELD_NAME = "log"
    }
}
