// Stand-in for UAST's org.jetbrains.uast.UElement (not in kotlin-compiler): a node of the IDE's unified
// Java/Kotlin tree. Here a node only carries the PSI element it was made from (see toUElement).
package org.jetbrains.uast

import com.intellij.psi.PsiElement

interface UElement {
    val sourcePsi: PsiElement?
}
