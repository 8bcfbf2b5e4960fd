// Stand-in for the Kotlin IDE plug-in's isInterfaceClass (org.jetbrains.kotlin.idea.refactoring), which
// kotlin-compiler lacks: written from the callers. True for a Kotlin interface or a Java interface.
package org.jetbrains.kotlin.idea.refactoring

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtClass

fun PsiElement.isInterfaceClass(): Boolean = when (this) {
    is KtClass -> isInterface()
    is PsiClass -> isInterface
    else -> false
}
