// Stand-in for UAST's org.jetbrains.uast.util call helpers (not in kotlin-compiler): written from the
// callers.
@file:JvmName("UastExpressionUtils")

package org.jetbrains.uast.util

import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UastCallKind

/** True for a call that creates an object (a Java new expression, a Kotlin constructor call). */
fun UElement?.isConstructorCall(): Boolean = (this as? UCallExpression)?.kind == UastCallKind.CONSTRUCTOR_CALL
