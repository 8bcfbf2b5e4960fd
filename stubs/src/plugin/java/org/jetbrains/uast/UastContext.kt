// Stand-in for UAST's toUElement (org.jetbrains.uast, class UastContextKt), which kotlin-compiler lacks:
// written from the callers. Without the IDE's UAST language plug-ins, a PSI element becomes a node that
// carries it: a UExpression for a Java or Kotlin expression, a plain UElement otherwise.
package org.jetbrains.uast

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiExpression
import org.jetbrains.kotlin.psi.KtExpression

fun PsiElement?.toUElement(): UElement? = when (this) {
    null -> null
    is KtExpression, is PsiExpression -> PsiUExpression(this)
    else -> PsiUElement(this)
}

private class PsiUElement(override val sourcePsi: PsiElement) : UElement

private class PsiUExpression(override val sourcePsi: PsiElement) : UExpression
