/*
 * Holds smart pointers to the two elements that bracket a generated code insertion.
 */
package com.telsaria.studio.intellij.action

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

internal data class GenerationSurrounding(val after: SmartPsiElementPointer<PsiElement>, val before: SmartPsiElementPointer<PsiElement>)
