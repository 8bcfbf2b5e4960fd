/*
 * Java implementation of the factory: it ignores uField and wraps the given type and label text in
 * a JavaChangeFieldTypeFix.
 */
package com.telsaria.studio.intellij.inspection.fix.changetype

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.psi.PsiClassType
import org.jetbrains.uast.UField

class JavaChangeTypeFixFactory: ChangeTypeFixFactory {
    override fun createFix(type: PsiClassType, uField: UField, typeText: String): LocalQuickFix {
        return JavaChangeFieldTypeFix(type, typeText)
    }
}
