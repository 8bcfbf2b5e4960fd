// Stand-in for the Kotlin IDE plug-in's getContainingClass (org.jetbrains.kotlin.j2k), which
// kotlin-compiler lacks: written from the callers. The Java class that holds the element.
package org.jetbrains.kotlin.j2k

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

fun PsiElement.getContainingClass(): PsiClass? = PsiTreeUtil.getParentOfType(this, PsiClass::class.java, false)
