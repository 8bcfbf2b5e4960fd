// Stand-in for UAST's org.jetbrains.uast.UElement (not in kotlin-compiler): a node of the IDE's unified
// Java/Kotlin tree. Here a node is a thin view over the PSI element it was made from (see toUElement):
// its parent is the nearest PSI parent's view that is more than a plain element (an argument list, a
// value argument is skipped), and a visitor walks the views of the PSI children.
package org.jetbrains.uast

import com.intellij.psi.PsiElement
import org.jetbrains.uast.visitor.UastVisitor

interface UElement {
    val sourcePsi: PsiElement?

    /** The Java view of the node (a Kotlin class's light class, ...); the source element when there is none. */
    val javaPsi: PsiElement?
        get() = sourcePsi

    val psi: PsiElement?
        get() = sourcePsi

    val uastParent: UElement?
        get() {
            var parent = sourcePsi?.parent
            while (parent != null) {
                val u = parent.toUElement()
                if (u != null && u !is PsiUElement) return u
                parent = parent.parent
            }
            return null
        }

    fun asSourceString(): String = sourcePsi?.text ?: ""

    fun asRenderString(): String = asSourceString()

    /** Hands the node to the visitor; unless it answers true, the views of the PSI children follow. */
    fun accept(visitor: UastVisitor) {
        if (!visitor.visitElement(this)) {
            sourcePsi?.children?.forEach { child -> child.toUElement()?.accept(visitor) }
        }
        visitor.afterVisitElement(this)
    }
}
