/*
 * Kotlin fix factory that wraps the type and display text in a KtChangeFieldTypeFix; the UField
 * argument is not consulted.
 */
package com.telsaria.studio.intellij.inspection.fix.changetype

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.psi.PsiClassType
import org.jetbrains.uast.UField

/**
 * Factory for Kotlin change field type fixes
 */
class KtChangeTypeFixFactory : ChangeTypeFixFactory {

    override fun createFix(type: PsiClassType, uField: UField, typeText: String): LocalQuickFix {
        return KtChangeFieldTypeFix(type, typeText)
    }
}
