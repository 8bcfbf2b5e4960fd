/*
 * Holds smart pointers to the two PSI elements that bracket a code-generation insertion point.
 */
package com.telsaria.studio.intellij.action

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

data class GenerationSurrounding(
        val after: SmartPsiElementPointer<PsiElement>,
        val before: SmartPsiElementPointer<PsiElement>
)
