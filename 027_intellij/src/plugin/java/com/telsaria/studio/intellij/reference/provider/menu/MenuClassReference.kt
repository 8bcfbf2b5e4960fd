/*
 * Gives an XML attribute value that holds a class name a reference. Resolving looks up the named
 * class in the element's optimal search scope. Completion offers every non-interface inheritor of
 * the menu item runnable interface found in that same scope, and returns nothing when the
 * interface itself cannot be found.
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
 * Passing false makes the reference hard, so an unresolved class name is reported as an error.
 */
class MenuClassReference(element: XmlAttributeValue) : PsiReferenceBase<XmlAttributeValue>(element, false) {

    override fun resolve(): PsiElement? {
        // A blank value counts as no reference and resolves to null without any lookup.
        val fqn = element.value.takeIf { it.isNotBlank() }
        return fqn?.let { JavaPsiFacade.getInstance(element.project).findClass(it, CubaScopeUtils.getOptimalSearchScope(element)) }
    }

    override fun getVariants(): Array<Any> {
        val runnableInterface = JavaPsiFacade.getInstance(element.project).findClass("com.telsaria.cuba.gui.config.MenuItemRunnable", CubaScopeUtils.getOptimalSearchScope(element))
        if (runnableInterface != null) {
            // The search goes deep and checks inheritance but leaves out anonymous classes;
            // abstract classes still pass the interface filter below.
            return ClassInheritorsSearch.search(runnableInterface, CubaScopeUtils.getOptimalSearchScope(element), true, true, false)
                    .findAll()
                    .asSequence()
                    .filter { !it.isInterface }
                    .mapNotNull {
                        val fqn = it.qualifiedName
                        val shortName = it.name
                        if (fqn != null && shortName != null) {
                            // Both lookup strings are registered, so typing the short name matches
                            // while the full name is what gets inserted.
                            LookupElementBuilder.create(fqn)
                                    .withLookupStrings(listOf(fqn, shortName))
                                    .withIcon(AllIcons.Nodes.Class)
                        } else {
                            null
                        }
                    }
                    .toList()
                    .toTypedArray()
        } else {
            return emptyArray()
        }
    }
}
