/*
 * Resolves icon names written as string literals inside constructor calls in classes that directly
 * implement the Icons.Icon interface. The companion pattern selects those literals. The provider
 * then splits each literal at the colon into a family prefix and a name, and finds every FontIcon
 * subclass across the project and its libraries. It links the literal to each subclass whose
 * FONT_FAMILY enum constant equals the prefix. Compiled subclasses are read through their source
 * mirror, so a class without a mirror yields nothing.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.JavaPsiFacadeImpl
import com.intellij.psi.impl.compiled.ClsClassImpl
import com.intellij.psi.impl.source.PsiClassImpl
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.ClassInheritorsSearch
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.getContainingUClass
import org.jetbrains.uast.java.JavaUField
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.util.isConstructorCall

class IconsReferenceProvider : SUastReferenceProvider() {

    override fun doGetReferencesForInjectionHost(uExpression: UExpression,
                                                 host: PsiLanguageInjectionHost,
                                                 context: ProcessingContext): Array<PsiReference> {
        val iconName = uExpression.evaluate() as String
        val splitted = iconName.split(":")
        // Only the prefix:name form is handled: "a:b" gives two parts, while "a" or "a:b:c" give
        // one or three and go to noReference.
        if (splitted.size != 2) {
            noReference()
        }
        val project = host.project
        val font = (JavaPsiFacadeImpl.getInstance(project).findClass("com.vaadin.server.FontIcon",
                GlobalSearchScope.allScope(project)))
                ?: noReference()

        // Deep search with inheritance checks over all project and library scope, with anonymous
        // subclasses left out.
        val inheritors = ClassInheritorsSearch.search(font,
                GlobalSearchScope.allScope(project) as SearchScope, true, true, false).findAll()

        val references = inheritors.flatMap { icon ->
            val psiClass = when (icon) {
                is PsiClassImpl -> icon
                is ClsClassImpl -> icon.sourceMirrorClass as PsiClassImpl?
                else -> return@flatMap emptyList<IconsReference>()

            } ?: return@flatMap emptyList<IconsReference>()
            // Takes the constant's computed value as a string. With no FONT_FAMILY constant the
            // Optional stays empty, so the comparison below gets null and is false.
            val fontFamilyConstant = MetadataUtil.getEnumConstants(psiClass)
                    .stream()
                    .filter { it.name == "FONT_FAMILY" }
                    .findFirst()
                    .map { it.toUElement() }
                    .map { it as JavaUField }
                    .map { it.javaPsi.computeConstantValue() }
                    .map { it.toString() }

            if (splitted[0] == fontFamilyConstant.orElse(null)) {
                return@flatMap listOf(IconsReference(uExpression, host, psiClass, iconName.length))
            }

            return@flatMap emptyList<IconsReference>()
        }

        return references.toTypedArray()
    }

    companion object {
        /**
         * Matches a host only when its direct UAST parent is a constructor call and the enclosing
         * class lists Icons.Icon among its direct interfaces.
         */
        val pattern: UExpressionPattern<UExpression, *> = injectionHostUExpression()
                .filterWithContext { expression, context ->
                    val parent = expression.uastParent
                    val containingClass =
                            if (parent != null && parent.isConstructorCall())
                                expression.getContainingUClass()
                            else null
                    containingClass != null
                            && containingClass.javaPsi.interfaces.any {
                        it.qualifiedName == "com.telsaria.cuba.gui.icons.Icons.Icon"
                    }
                }
    }
}
