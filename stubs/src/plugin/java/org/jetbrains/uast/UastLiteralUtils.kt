// Stand-in for UAST's literal helpers (org.jetbrains.uast, class UastLiteralUtils), which
// kotlin-compiler lacks: written from the callers.
@file:JvmName("UastLiteralUtils")

package org.jetbrains.uast

import com.intellij.psi.PsiReference

/** The references that the host's reference providers put on the literal's PSI. */
fun ULiteralExpression.getInjectedReferences(): Iterable<PsiReference> =
        sourcePsi?.references?.asList() ?: emptyList()
