// Stand-in for UAST's org.jetbrains.uast.visitor.UastVisitor and AbstractUastVisitor (not in
// kotlin-compiler): a visitor of the nodes (see UElement.accept); visitElement answers true to skip a
// node's children.
package org.jetbrains.uast.visitor

import org.jetbrains.uast.UElement

interface UastVisitor {
    fun visitElement(node: UElement): Boolean

    fun afterVisitElement(node: UElement) {}
}

abstract class AbstractUastVisitor : UastVisitor {
    override fun visitElement(node: UElement): Boolean = false
}
