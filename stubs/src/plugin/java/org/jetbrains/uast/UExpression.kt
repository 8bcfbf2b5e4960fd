// Stand-in for UAST's org.jetbrains.uast.UExpression (not in kotlin-compiler): the node of a Java or
// Kotlin expression (see toUElement); evaluateString reads its constant value.
package org.jetbrains.uast

interface UExpression : UElement
