@file:JvmName("CubaJpaLanguageInjectorKt")

package com.telsaria.studio.intellij.jpa

import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PsiJavaPatterns
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UCallExpressionPattern
import com.intellij.patterns.uast.UastPatterns

/**
 * Matches a call to this method name when its receiver is className or any subclass.
 */
internal fun String.methodOfClass(className: String): UCallExpressionPattern {
    return UastPatterns.callExpression()
            .withReceiver(
                PsiJavaPatterns.psiClass().inheritorOf(false, className)
            )
            .withMethodName(this)
}

/**
 * Same as methodOfClass, but any name in the set matches.
 */
internal fun Set<String>.methodsOfClass(className: String): UCallExpressionPattern {
    return UastPatterns.callExpression()
            .withReceiver(
                    PsiJavaPatterns.psiClass().inheritorOf(false, className)
            )
            .withMethodName(StandardPatterns.string().oneOf(this))
}

/**
 * Infix, so the injector's patterns read as one chain of alternatives.
 */
internal infix fun ElementPattern<*>.or(rhs: ElementPattern<*>): ElementPattern<*> {
    return StandardPatterns.or(this, rhs)
}
