@file:JvmName("CubaJpaLanguageInjectorKt")

package com.telsaria.studio.intellij.jpa

import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PsiClassPattern
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UCallExpressionPattern
import com.intellij.patterns.uast.UastPatterns

/**
 * Matches a call to methodName when its receiver is className or any subclass.
 */
internal fun methodOfClass(methodName: String, className: String): UCallExpressionPattern {
    return UastPatterns.callExpression()
            .withReceiver(
                PsiClassPattern().inheritorOf(false, className)
            )
            .withMethodName(methodName)
}

/**
 * Same as methodOfClass, but any name in the set matches.
 */
internal fun methodsOfClass(methodNames: Set<String>, className: String): UCallExpressionPattern {
    return UastPatterns.callExpression()
            .withReceiver(
                    PsiClassPattern().inheritorOf(false, className)
            )
            .withMethodName(StandardPatterns.string().oneOf(methodNames))
}

/**
 * Either pattern, so the injector's patterns read as one chain of alternatives.
 */
internal fun or(lhs: ElementPattern<*>, rhs: ElementPattern<*>): ElementPattern<*> {
    return StandardPatterns.or(lhs, rhs)
}
