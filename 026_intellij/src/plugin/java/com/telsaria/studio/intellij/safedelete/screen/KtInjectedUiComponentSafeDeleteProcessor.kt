/*
 * Connects Kotlin properties in screen controllers to the Java safe-delete refactoring.
 * handlesElement accepts only properties that are injected as an action, a component or a
 * component field. findUsages runs the inherited Java search and passes on every usage that is not
 * in an XML file.
 */
package com.telsaria.studio.intellij.safedelete.screen

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.util.ControllerUtil
import com.telsaria.studio.intellij.util.getContainingClass
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlFile
import com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo
import com.intellij.usageView.UsageInfo
import com.intellij.util.containers.ContainerUtil
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.uast.UField
import org.jetbrains.uast.toUElement

/**
 * Defines what will happen when a UI component injected in a screen controller is deleted.
 * Just removes inject usages without modifying dependent XMLs.
 */
class KtInjectedUiComponentSafeDeleteProcessor : JavaSafeDeleteProcessor() {

  override fun handlesElement(element: PsiElement): Boolean {
    if (element is KtProperty) {
      val uField = element.toUElement(UField::class.java)
      // A property with no UAST field view, or no Java counterpart, is not handled here.
      val javaPsi = uField?.javaPsi ?: return false

      if (!CubaWindows.isScreenController(javaPsi.getContainingClass()))
        return false

      // Any other injectable type returns false and is left to other processors.
      return when (ControllerUtil.getInjectableType(uField)) {
        InjectableObject.Type.ACTION,
        InjectableObject.Type.COMPONENT,
        InjectableObject.Type.COMPONENT_FIELD -> true
        else -> false
      }
    } else {
      return false
    }
  }

  override fun findUsages(element: PsiElement, allElementsToDelete: Array<out PsiElement>,
                          usages: MutableList<UsageInfo>): NonCodeUsageSearchInfo? {
    // Collecting into a local list means XML usages never reach the caller's list.
    val resubearUsages = ArrayList<UsageInfo>()
    val searchInfo = super.findUsages(element, allElementsToDelete, resubearUsages)
    // keep only usages outside of XML descriptors
    val filteredUsages = ContainerUtil.filter(resubearUsages, Condition<UsageInfo> { usage -> usage.file !is XmlFile })
    usages.addAll(filteredUsages)

    // The inherited non-code search info is returned unfiltered.
    return searchInfo
  }
}
