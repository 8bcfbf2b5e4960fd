/*
 * Kotlin implementation of the factory: it ignores uField and wraps the type and label text in a
 * KtChangeFieldTypeFix.
 */
package com.telsaria.studio.intellij.inspection.fix.changetype

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.psi.PsiClassType
import org.jetbrains.uast.UField

class KtChangeTypeFixFactory : ChangeTypeFixFactory {
    override fun createFix(type: PsiClassType, uField: UField, typeText: String): LocalQuickFix {
        return KtChangeFieldTypeFix(type, typeText)
    }
}
