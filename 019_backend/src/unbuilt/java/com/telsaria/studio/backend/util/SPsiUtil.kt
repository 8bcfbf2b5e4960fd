/*
 * Wraps a PSI element in a smart pointer through SmartPointerManager.createPointer, keeping the
 * element's type.
 */
package com.telsaria.studio.backend.util

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer

inline fun <T : PsiElement> T.toSmartPointer(): SmartPsiElementPointer<T> = SmartPointerManager.createPointer(this)
