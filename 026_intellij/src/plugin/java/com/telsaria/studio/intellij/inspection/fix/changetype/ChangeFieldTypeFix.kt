/*
 * Base quick fix for replacing a field's declared type: subclasses implement applyFix, and the
 * localized title built from typeName also serves as its family name.
 */
package com.telsaria.studio.intellij.inspection.fix.changetype

import com.telsaria.studio.intellij.CubaResourceBundle
import com.intellij.codeInspection.LocalQuickFix

/**
 * Fix that changes field type to another
 */
internal abstract class ChangeFieldTypeFix(protected val typeName: String) : LocalQuickFix {

    override fun getName() = CubaResourceBundle.message("cuba.inspections.screenControllerInjects.changeClass", typeName)

    override fun getFamilyName() = name
}
