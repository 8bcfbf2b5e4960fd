/*
 * Lists the direct children of a PSI element that are instances of the requested type.
 */
package com.telsaria.studio.backend.util

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

inline fun <reified T : PsiElement> PsiElement.childrenOfType() : List<T> {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, T::class.java)
}
