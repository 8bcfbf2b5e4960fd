/*
 * Extends Java safe delete to Kotlin properties of screen controllers whose injectable type is an
 * action, a component or a component field. handlesElement converts the property to a UAST field
 * and checks its Java containing class with CubaWindows. findUsages runs the superclass search
 * into a scratch list. It then forwards every usage except those whose element is an XmlElement
 * accepted by CubaWindows.isWindowDescriptor.
 */
package com.telsaria.studio.intellij.safedelete.screen

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.util.ControllerUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlElement
import com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo
import com.intellij.usageView.UsageInfo
import org.jetbrains.kotlin.j2k.getContainingClass
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.uast.UField
import org.jetbrains.uast.toUElement

class KtInjectedUiComponentSafeDeleteProcessor : JavaSafeDeleteProcessor() {

    override fun handlesElement(element: PsiElement): Boolean {

        if (element !is KtProperty) return false

        // If the property cannot be converted to a UAST field, or that field has no Java PSI, the
        // element is not handled.
        val field = element.toUElement(UField::class.java) ?: return false
        val psiElement = field.javaPsi ?: return false

        if (!CubaWindows.isScreenController(psiElement.getContainingClass())) {
            return false
        }

        val injectedObject: InjectableObject.Type? = ControllerUtil.getInjectableType(field)

        return injectedObject == InjectableObject.Type.ACTION || injectedObject == InjectableObject.Type.COMPONENT || injectedObject == InjectableObject.Type.COMPONENT_FIELD
    }

    override fun findUsages(element: PsiElement, allElementsToDelete: Array<PsiElement>, usages: MutableList<UsageInfo>): NonCodeUsageSearchInfo? {
        val result = mutableListOf<UsageInfo>()
        val processUsages = super.findUsages(element, allElementsToDelete, result)
        val elementsForDelete = result.filter {
            val windowTag = it.element
            // Keeps usages that are not XML, and XML usages outside window descriptors.
            windowTag !is XmlElement || !CubaWindows.isWindowDescriptor(windowTag)
        }
        usages.addAll(elementsForDelete)
        return processUsages
    }

}
