/*
 * UAST helpers for Kotlin callers, which the JvmName also exposes to Java as static methods of
 * SUastUtils.
 */
@file:JvmName("SUastUtils")

package com.telsaria.studio.intellij.util

import com.intellij.patterns.uast.UElementPattern
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext
import kotlin.jvm.JvmOverloads
import kotlin.sequences.sequence
import kotlin.sequences.toList
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UastUtils
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.visitor.AbstractUastVisitor

/**
 * Results list the nearest class first, then each superclass in turn, and overridden methods are
 * kept, so one name can yield several UMethods.
 */
@JvmOverloads
fun UClass.findUMethodsByName(methodName: String, checkBases: Boolean = true): List<UMethod> = sequence<UMethod> {
    methods.filter { it.name == methodName }.forEach { yield(it) }

    if (checkBases) {
        superClass?.let { superClass ->
            yieldAll(superClass.findUMethodsByName(methodName, checkBases))
        }
    }
}.toList()


/**
 * The result is null when findAttributeValue finds nothing.
 */
fun UAnnotation.getStringAttributeFromUAnnotation(attrName: String) =
        findAttributeValue(attrName)?.let { UastUtils.evaluateString(it) }


/**
 * Searches element using visitor.
 */
inline fun <reified T : UElement> UElement.search(
    pattern: UElementPattern<in T, *>,
    processingContext: ProcessingContext = ProcessingContext()
): List<T> {
    val result = mutableListOf<T>()
    this.accept(object : AbstractUastVisitor() {
        override fun visitElement(node: UElement): Boolean {

            // The receiver itself is tested too, and T must be reified for this is check, which is
            // why the function is inline.
            if (node is T && pattern.accepts(node, processingContext)) {
                result.add(node)
            }
            // Returning false keeps the visitor descending into children, so nested matches are
            // collected as well.
            return false
        }
    })
    return result
}

inline fun <reified T : UElement> PsiElement?.toUElementOfType(): T? =
        toUElement(this, T::class.java)
