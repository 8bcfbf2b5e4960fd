/*
 * Reports whether an expression sits directly under a constructor call inside a class whose Java
 * form implements the Icons.Icon interface.
 */
package com.telsaria.studio.intellij.reference.provider

import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.getContainingUClass
import org.jetbrains.uast.util.isConstructorCall

internal object IconsPatternPredicate : (UExpression, ProcessingContext) -> Boolean {
    override fun invoke(expr: UExpression, context: ProcessingContext): Boolean {
        val parent = expr.uastParent
        // A missing parent short-circuits to false, so the class lookup runs only for constructor
        // arguments.
        return (parent != null && parent.let {
            it.isConstructorCall()
        }) &&
        expr.getContainingUClass()?.let {
            it.javaPsi.interfaces.any{ it.qualifiedName == "com.telsaria.cuba.gui.icons.Icons.Icon" }
        } ?: false

    }

}
