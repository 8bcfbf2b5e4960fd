/*
 * Base quick fix for changing a field's type; subclasses do the edit, and this class builds the
 * shown label from typeName.
 */
package com.telsaria.studio.intellij.inspection.fix.changetype

import com.telsaria.studio.intellij.CubaResourceBundle
import com.intellij.codeInspection.LocalQuickFix

abstract class ChangeFieldTypeFix(protected val typeName: String) : LocalQuickFix {
    override fun getName() = CubaResourceBundle.message("cuba.inspections.screenControllerInjects.changeClass", typeName)
    override fun getFamilyName() = name
}
