/*
 * Helpers for composite-component line markers. One anchors a marker on a controller class's
 * identifier and points it at a target element. The other walks a component's Java class for
 * single-argument getInnerComponent calls and groups their String literal arguments by value.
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

internal fun createLineMarker(controller: UClass,
                              tag: PsiElement,
                              type: Type): LineMarkerInfo<PsiElement>? {

    // With no anchor PSI the marker cannot be placed, so null is returned and callers must skip
    // it.
    val identifier = controller.uastAnchor?.sourcePsi
            ?: return null

    return SimpleLineMarker.create(identifier, tag, type.icon, type.title)
}


internal fun collectReferencesToInnerComponents(compositeComponent: CompositeComponent): Map<String, List<PsiLiteralExpression>> {
    // An absent class or a null value yields an empty map rather than a scan.
    val componentClass = compositeComponent.componentClass?.value ?: return emptyMap()

    // FactoryMap creates an empty list the first time an id is read, so the add below never sees
    // null.
    val innerComponents = FactoryMap.create<String, MutableList<PsiLiteralExpression>> { ArrayList() }
    val constantEvaluationHelper = JavaPsiFacade.getInstance(componentClass.project).constantEvaluationHelper
    componentClass.accept(object : JavaRecursiveElementVisitor() {

        override fun visitMethodCallExpression(expression: PsiMethodCallExpression) {
            if (JavaExpressionUtil.isMethodCall(expression, "com.telsaria.cuba.web.gui.components.CompositeComponent", "getInnerComponent")) {
                checkArgument(expression)
            }

            super.visitMethodCallExpression(expression)
        }

        private fun checkArgument(expression: PsiMethodCallExpression) {
            val argumentList = expression.argumentList

            if (argumentList.expressions.size != 1) {
                return
            }

            val reference = argumentList.expressions[0]
            if (reference !is PsiLiteralExpression) {
                return
            }

            // Literals that do not evaluate to a String, such as a number literal, are skipped.
            val id = constantEvaluationHelper.computeConstantExpression(reference) as? String
                    ?: return


            innerComponents[id]?.add(reference)
        }
    })
    return innerComponents
}
