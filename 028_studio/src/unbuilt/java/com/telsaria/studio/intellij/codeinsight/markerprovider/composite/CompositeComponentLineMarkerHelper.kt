/*
 * Builds a line marker anchored at a controller class. It also scans a composite component's class
 * for getInnerComponent calls and groups their literal arguments by value.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite

import com.telsaria.studio.backend.composite.model.CompositeComponent
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker
import com.telsaria.studio.intellij.util.JavaExpressionUtil
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.psi.JavaRecursiveElementVisitor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiExpression
import com.intellij.psi.PsiLiteralExpression
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.util.containers.FactoryMap
import org.jetbrains.uast.UClass

fun createLineMarker(controller: UClass, tag: PsiElement, type: Type): LineMarkerInfo<PsiElement>? {
    // Yields null when the class has no UAST anchor or the anchor has no source PSI, so callers
    // must cope with a missing marker.
    return controller.uastAnchor?.sourcePsi?.let { anchor ->
        SimpleLineMarker.create(anchor, tag, type.icon, type.title)
    }
}

// Maps literal arguments of getInnerComponent calls to the expressions that use them
fun collectReferencesToInnerComponents(compositeComponent: CompositeComponent): Map<Any, List<PsiExpression>> {
    val componentClass = compositeComponent.componentClass ?: return emptyMap()

    // FactoryMap creates an empty list on the first lookup of a key, so the lookup below never
    // yields null. The returned map also does this for keys it has not seen.
    @Suppress("UseExpressionBody")
    return FactoryMap.create<Any, MutableList<PsiExpression>> { mutableListOf() }.also { innerComponents ->
        componentClass.value?.accept(object : JavaRecursiveElementVisitor() {

            override fun visitMethodCallExpression(expression: PsiMethodCallExpression) {
                if (JavaExpressionUtil.isMethodCall(expression, "com.telsaria.cuba.web.gui.components.CompositeComponent", "getInnerComponent")) {
                    checkArgument(expression)
                }

                // The super call keeps the walk going into nested expressions, so a
                // getInnerComponent call inside another call's arguments is still found.
                super.visitMethodCallExpression(expression)
            }

            private fun checkArgument(expression: PsiMethodCallExpression) {
                val arguments = expression.argumentList.expressions
                if (arguments.size != 1) {
                    return
                }

                val argument = arguments[0]
                if (argument is PsiLiteralExpression) {
                    val value = argument.value ?: return
                    // For example, two calls to getInnerComponent("okBtn") give the key "okBtn" a
                    // list holding both literal arguments. Non-literal arguments and literals
                    // without a value add nothing.
                    innerComponents[value]?.add(argument)
                }
            }
        })
    }
}
