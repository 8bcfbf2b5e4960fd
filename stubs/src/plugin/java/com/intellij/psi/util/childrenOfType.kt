// Stand-in for IntelliJ's childrenOfType (com.intellij.psi.util, newer IntelliJ API; not in
// kotlin-compiler): the direct children of an element that are of a kind, through the core's
// PsiTreeUtil.
@file:JvmName("PsiTreeUtilKt")

package com.intellij.psi.util

import com.intellij.psi.PsiElement

inline fun <reified T : PsiElement> PsiElement.childrenOfType(): List<T> =
        PsiTreeUtil.getChildrenOfTypeAsList(this, T::class.java)
