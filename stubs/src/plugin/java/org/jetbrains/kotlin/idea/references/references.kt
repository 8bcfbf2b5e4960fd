// Stand-in for the Kotlin IDE plug-in's mainReference (org.jetbrains.kotlin.idea.references), which
// kotlin-compiler lacks: written from the callers; the first reference that the host's reference
// providers give the expression (none when the host registers no Kotlin reference provider).
package org.jetbrains.kotlin.idea.references

import com.intellij.psi.PsiReference
import org.jetbrains.kotlin.psi.KtReferenceExpression

val KtReferenceExpression.mainReference: PsiReference?
    get() = references.firstOrNull()
