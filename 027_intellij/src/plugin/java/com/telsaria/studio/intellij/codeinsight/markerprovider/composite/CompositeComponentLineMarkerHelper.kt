/*
 * Builds line markers for composite components and finds which inner component ids their Java code
 * looks up. createLineMarker puts a marker on a controller class's anchor.
 * collectReferencesToInnerComponents walks the composite's component class, records the
 * constant-string argument of each getInnerComponent call and groups those literals by id.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite

import com.telsaria.studio.backend.composite.model.CompositeComponent
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker
import com.telsaria.studio.intellij.util.JavaExpressionUtil
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.JavaRecursiveElementVisitor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLiteralExpression
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.util.containers.FactoryMap
import org.jetbrains.uast.UClass

internal fun createLineMarker(controller: UClass, tag: PsiElement, type: Type): LineMarkerInfo<PsiElement>? {
    // Returns null when the class has no anchor or the anchor has no source PSI, so callers must
    // skip a null marker.
    return controller.uastAnchor?.sourcePsi?.let {
        SimpleLineMarker.create(it, tag, type.icon, type.title)
    }
}

internal fun collectReferencesToInnerComponents(compositeComponent: CompositeComponent): Map<String, MutableList<PsiLiteralExpression>> {
    // A missing component class or an unresolved value gives an empty map rather than null.
    return compositeComponent.componentClass?.value?.let { psiClass ->
        FactoryMap.create<String, MutableList<PsiLiteralExpression>> {
            arrayListOf()
        }.also { result ->
            val instance = JavaPsiFacade.getInstance(psiClass.project)
            // Fetched once outside the visitor and reused for every matching call found in the
            // class.
            val constantEvaluationHelper = instance.constantEvaluationHelper
            psiClass.accept(object : JavaRecursiveElementVisitor() {
                override fun visitMethodCallExpression(expression: PsiMethodCallExpression) {
                    if (JavaExpressionUtil.isMethodCall(expression, "com.telsaria.cuba.web.gui.components.CompositeComponent",
                                    "getInnerComponent")) {
                        checkArgument(expression)
                    }
                    // Calling super keeps the recursive walk going into arguments and nested
                    // expressions, so getInnerComponent calls nested inside other calls are found
                    // too.
                    super.visitMethodCallExpression(expression)
                }

                // records a single constant string argument of getInnerComponent under its component id
                private fun checkArgument(expression: PsiMethodCallExpression) {
                    val list = expression.argumentList
                    // Calls with zero or several arguments are ignored.
                    if (list.expressions.size != 1) {
                        return
                    }
                    val argument = list.expressions[0]
                    // Only a literal written in place counts; a reference to a string constant is
                    // not a PsiLiteralExpression and is skipped.
                    if (argument is PsiLiteralExpression) {
                        // A literal that evaluates to a non-string value, or cannot be evaluated,
                        // is dropped by the safe cast.
                        val id = constantEvaluationHelper.computeConstantExpression(argument) as? String ?: return
                        result[id]?.add(argument)
                    }
                }
            })
        }
    } ?: emptyMap()
}
