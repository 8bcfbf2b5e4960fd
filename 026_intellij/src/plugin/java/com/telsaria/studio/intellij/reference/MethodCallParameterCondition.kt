/*
 * Matches a literal only when it is the argument at a given parameter index of a call to one of
 * the listed methods, on a receiver inheriting from a given class.
 */
package com.telsaria.studio.intellij.reference

import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PsiClassPattern
import com.intellij.patterns.PsiJavaPatterns
import com.intellij.psi.PsiClassType
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UCallExpressionEx
import org.jetbrains.uast.ULiteralExpression
import org.jetbrains.uast.getUCallExpression

/**
 * Accepts a literal passed as the argument at [index] of a call to one of [methodNames]
 * whose receiver inherits from the given class.
 */
internal class MethodCallParameterCondition(
    className: String,
    private val index: Int,
    private val methodNames: Array<String>
) : PatternCondition<ULiteralExpression>("methodCallParameter") {

    /**
     * inheritorOf(false, ...) is non-strict, so the named class itself also matches.
     */
    val classPattern: PsiClassPattern = PsiClassPattern().inheritorOf(false, className)

    override fun accepts(argumentExpression: ULiteralExpression, context: ProcessingContext?): Boolean {
        // A literal with no enclosing call, or a call that is not a UCallExpressionEx, is
        // rejected.
        val callExpression = argumentExpression.uastParent.getUCallExpression() as? UCallExpressionEx ?: return false
        // Short-circuiting means the receiver type is resolved only after position and name match;
        // a receiver that is not a class type gives null.
        return callExpression.getArgumentForParameter(index) == argumentExpression
                && callExpression.methodName in methodNames
                && classPattern.accepts((callExpression.receiverType as? PsiClassType)?.resolve())
    }
}
