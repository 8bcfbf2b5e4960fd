/*
 * Resolves a menu XML attribute holding a fully qualified class name and completes it with
 * implementations of `MenuItemRunnable`. Both resolving and completion search within the scope
 * returned by `CubaScopeUtils.getOptimalSearchScope`.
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

class MenuClassReference(element: XmlAttributeValue) : PsiReferenceBase<XmlAttributeValue>(element, false) {
    override fun resolve(): PsiElement? {
        val className = element.value
        if (className.isBlank()) return null

        // `findClass` matches fully qualified names, so a bare simple name does not resolve.
        return JavaPsiFacade.getInstance(element.project).findClass(className, CubaScopeUtils.getOptimalSearchScope(element))
    }

    override fun getVariants(): Array<Any> {
        val menuItemRunnableClass = JavaPsiFacade.getInstance(element.project).findClass("com.telsaria.cuba.gui.config.MenuItemRunnable", CubaScopeUtils.getOptimalSearchScope(element))
        if (menuItemRunnableClass != null) {
            // The search runs deep with inheritance checks and excludes anonymous classes.
            // Interfaces are filtered out next, but abstract classes stay in the list.
            return ClassInheritorsSearch.search(menuItemRunnableClass, CubaScopeUtils.getOptimalSearchScope(element), true, true, false)
                    .findAll()
                    .filter { !it.isInterface }
                    .mapNotNull {psiClass ->

                        val qualifiedName = psiClass.qualifiedName
                        val name = psiClass.name

                        // Classes lacking either a qualified or a simple name get no lookup item.
                        if (qualifiedName == null || name == null) return@mapNotNull null

                        // The item inserts the qualified name but also matches on the simple name,
                        // so typing "Foo" finds "a.b.Foo".
                        LookupElementBuilder.create(qualifiedName)
                                .withLookupStrings(listOf(qualifiedName, name))
                                .withIcon(AllIcons.Nodes.Class)
                    }
                    .toTypedArray()
        }

        // With no `MenuItemRunnable` class in scope, completion offers nothing.
        return arrayOf()
    }
}
