// Stand-in for the Kotlin IDE plug-in's KtReferenceExpression.resolve (org.jetbrains.kotlin.nj2k.postProcessing),
// which kotlin-compiler lacks: written from the callers; the declaration that the expression's main
// reference resolves to, or null.
package org.jetbrains.kotlin.nj2k.postProcessing

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.psi.KtReferenceExpression

fun KtReferenceExpression.resolve(): PsiElement? = mainReference?.resolve()
