/*
 * Links an XML attribute value to a Java class and offers class names for completion. resolve
 * reads the attribute text as a fully qualified class name and looks it up in a search scope
 * computed from the element. getVariants looks up a fixed base class in that same scope and turns
 * its concrete inheritors into lookup items. Neither method keeps state between calls.
 */
package com.telsaria.studio.intellij.reference.provider.menu

import com.telsaria.studio.backend.util.CubaScopeUtils
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.search.searches.ClassInheritorsSearch
import com.intellij.psi.xml.XmlAttributeValue

/**
 * Passing false makes this a hard reference, so the platform can flag a value that does not
 * resolve.
 */
class MenuClassReference(element: XmlAttributeValue) : PsiReferenceBase<XmlAttributeValue>(element, false) {

    override fun resolve(): PsiElement? {
        // An empty or whitespace-only value such as "  " returns null before any class lookup.
        val className = element.value.takeIf { it.isNotBlank() } ?: return null
        return JavaPsiFacade.getInstance(element.project).findClass(
                className, CubaScopeUtils.getOptimalSearchScope(element)
        )
    }

    override fun getVariants(): Array<Any> {
        // If the base class is not visible in the element's scope, no suggestions are offered.
        val baseClazz = JavaPsiFacade.getInstance(element.project).findClass(
                "com.telsaria.cuba.gui.config.MenuItemRunnable",
                CubaScopeUtils.getOptimalSearchScope(element)
        ) ?: return emptyArray()

        // The search goes through all inheritance levels and leaves out anonymous classes;
        // interfaces are dropped by the filter below.
        return ClassInheritorsSearch.search(
                baseClazz, CubaScopeUtils.getOptimalSearchScope(element), true, true, false
        )
                .findAll()
                .filter { !it.isInterface }
                .mapNotNull {
                    val qName = it.qualifiedName ?: return@mapNotNull null
                    val name = it.name ?: return@mapNotNull null

                    // The inserted text is the qualified name, but typing either the simple or the
                    // qualified name matches the item.
                    return@mapNotNull LookupElementBuilder.create(qName)
                            .withLookupStrings(listOf(qName, name))
                            .withIcon(AllIcons.Nodes.Class)
                }
                .toTypedArray()
    }
}
