/*
 * Builds the UAST call patterns used by CubaJpaLanguageInjector. Each extension matches calls by
 * method name on receivers whose class is or inherits from the given class, and or joins two
 * patterns into one that accepts either.
 */
@file:JvmName("CubaJpaLanguageInjectorKt")

package com.telsaria.studio.intellij.jpa

import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PsiJavaPatterns
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UCallExpressionPattern
import com.intellij.patterns.uast.callExpression

fun String.methodOfClass(className: String): UCallExpressionPattern = callExpression()
    .withReceiver(PsiJavaPatterns.psiClass().inheritorOf(false, className))
    .withMethodName(this)

fun Set<String>.methodsOfClass(className: String): UCallExpressionPattern = callExpression()
    .withReceiver(PsiJavaPatterns.psiClass().inheritorOf(false, className))
    .withMethodName(StandardPatterns.string().oneOf(this))

infix fun ElementPattern<*>.or(rhs: ElementPattern<*>): ElementPattern<*> {
  return StandardPatterns.or(this, rhs)
}
