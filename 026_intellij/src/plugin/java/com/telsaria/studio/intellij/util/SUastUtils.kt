/*
 * Provides UAST and PSI helpers for finding methods by name, reading annotation attributes and
 * locating containing classes or closing braces. Annotation attribute lookups try the UAST
 * expression first and fall back to the Java PSI annotation when UAST finds no value. The generic
 * search walks a UAST subtree and collects nodes of a reified type that match a pattern.
 */
@file:JvmName("SUastUtils")

package com.telsaria.studio.intellij.util

import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.patterns.uast.UElementPattern
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UAnnotationUtils
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UastUtils
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.visitor.AbstractUastVisitor
import org.jetbrains.annotations.Contract
import org.jetbrains.kotlin.lexer.KtTokens

/**
 * Lists the class's own matching methods before those found by walking up the superclass chain, so
 * overrides come before base declarations.
 */
@JvmOverloads
fun UClass.findUMethodsByName(methodName: String, checkBases: Boolean = true): List<UMethod> =
        sequence {
            yieldAll(methods
                    .asSequence()
                    .filter { it.name == methodName })
            if (checkBases && superClass != null) {
                yieldAll(superClass!!.findUMethodsByName(methodName, checkBases))
            }
        }
                .toList()

/**
 * If UAST has no value for the attribute, the Java PSI value is read through MetadataUtil;
 * otherwise the UAST expression is evaluated to a constant string.
 */
fun UAnnotation.getStringAttributeFromUAnnotation(attrName: String): String? {
    val expression = findAttributeValue(attrName)
    return if (expression == null) {
        MetadataUtil.getValue(javaPsi?.findAttributeValue(attrName))
    } else {
        UastUtils.evaluateString(expression)
    }
}

/**
 * Returns the raw Java PSI attribute value when UAST has none; otherwise returns whatever the UAST
 * expression resolves to.
 */
fun UAnnotation.getAttributeElementFromUAnnotation(attrName: String): PsiElement? {
    val expression = findAttributeValue(attrName)
    return if (expression == null) {
        javaPsi?.findAttributeValue(attrName)
    } else {
        UastUtils.tryResolve(expression)
    }
}

inline fun <reified T : UElement> UElement.search(
        pattern: UElementPattern<in T, *>,
        processingContext: ProcessingContext = ProcessingContext()
): List<T> {
    val result = ArrayList<T>()
    val visited = mutableSetOf<UElement>()
    accept(object : AbstractUastVisitor() {
        override fun visitElement(node: UElement): Boolean {
            // The visited set stops the same node from being added twice, including when it was
            // already added as an annotation.
            if (node is T && pattern.accepts(node, processingContext) && visited.add(node)) {
                result.add(node)
            } else {
                // fall back to the annotation that contains this element
                val annotation = UAnnotationUtils.getContainingUAnnotationEntry(node)?.first
                // Several nodes can share one containing annotation, so the visited check stops
                // that annotation from being added again.
                if (annotation != null && visited.add(annotation)) {
                    (annotation as? T)?.takeIf { pattern.accepts(it, processingContext) }?.let { result.add(it) }
                }
            }
            // Returning false lets the visitor continue into child nodes, so the whole subtree is
            // searched.
            return false
        }
    })
    return result
}

inline fun <reified T : UElement> PsiElement?.toUElementOfType(): T? =
        toUElement(T::class.java)

/**
 * Tries the UAST containing class first, then falls back to the nearest PsiClass ancestor in the
 * PSI tree.
 */
fun PsiElement?.getContainingClass(): PsiClass? {
    return this?.let { element ->
        element.toUElement()?.let { UastUtils.getContainingUClass(it)?.javaPsi }
                ?: PsiTreeUtil.getParentOfType(element, PsiClass::class.java)
    }
}

@Contract("null -> false")
fun PsiElement?.isRBrace() = this is LeafPsiElement && this.elementType == KtTokens.RBRACE
