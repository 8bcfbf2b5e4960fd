/*
 * Wraps a PSI element in a SmartPointerManager pointer, keeping its static type T.
 */
package com.telsaria.studio.backend.util

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer

fun <T : PsiElement> T.toSmartPointer(): SmartPsiElementPointer<T> {
    return SmartPointerManager.createPointer(this)
}
