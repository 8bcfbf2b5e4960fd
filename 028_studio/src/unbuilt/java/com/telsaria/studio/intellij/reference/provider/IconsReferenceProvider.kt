/*
 * Links an icon string written as a constructor argument inside an Icons.Icon implementation to
 * the font icon classes it can name. The companion pattern picks out those expressions.
 * doGetReferencesForInjectionHost then splits the string on ':' and gathers the source classes
 * inheriting com.vaadin.server.FontIcon. It keeps those whose FONT_FAMILY enum constant evaluates
 * to the text before the colon and returns one IconsReference per match.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.JavaPsiFacadeImpl
import com.intellij.psi.impl.compiled.ClsClassImpl
import com.intellij.psi.impl.source.PsiClassImpl
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ClassInheritorsSearch
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.getContainingUClass
import org.jetbrains.uast.java.JavaUField
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.util.isConstructorCall

class IconsReferenceProvider : SUastReferenceProvider() {
    companion object {
        // Matches constructor arguments inside classes implementing Icons.Icon
        val pattern = injectionHostUExpression()
                .filterWithContext { uExpression, _ ->
                    uExpression.uastParent?.let { uParent ->
                        if (!uParent.isConstructorCall()) return@filterWithContext false
                        // Matches only when one of the interfaces reported for the enclosing class
                        // has exactly this qualified name; a missing parent or class yields false.
                        uExpression.getContainingUClass()?.javaPsi?.interfaces?.any {
                            it.qualifiedName == "com.telsaria.cuba.gui.icons.Icons.Icon"
                        }
                    } ?: false
                }
    }

    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        // The value must hold exactly one colon: "F:home" splits into ["F", "home"], size 2, while
        // "F:a:b" gives size 3 and goes to noReference().
        val expValue = uExpression.evaluate() as String
        val list = expValue.split(":")
        if (list.size != 2) noReference()
        val project = host.project
        val pc = JavaPsiFacadeImpl.getInstance(project).findClass("com.vaadin.server.FontIcon", GlobalSearchScope.allScope(project))
                ?: noReference()
        // Deep search over the whole scope with anonymous classes excluded; compiled classes are
        // swapped for their source mirror and dropped when that mirror is not a PsiClassImpl.
        ClassInheritorsSearch.search(pc, GlobalSearchScope.allScope(project), true, true, false).findAll().mapNotNull { cls ->
            when (cls) {
                is PsiClassImpl -> cls
                is ClsClassImpl -> cls.sourceMirrorClass as? PsiClassImpl
                else -> null
            }
        }.filter { cls ->
            MetadataUtil.getEnumConstants(cls).stream()
                    .filter { field ->
                        field.name == "FONT_FAMILY"
                    }.findFirst()
                    .map { field ->
                        field.toUElement()
                    }.map { element ->
                        element as JavaUField
                    }.map { field ->
                        field.javaPsi.computeConstantValue()
                    }.map { value ->
                        value.toString()
                    }.let { fontFamily ->
                        if (list[0] == fontFamily.orElse(null)) {
                            return@filter true
                        }

                    }
            // Reached when the class has no FONT_FAMILY constant or its value differs from the
            // prefix, since orElse(null) never equals the non-null list[0].
            return@filter false
        }.map {
            // Each reference is built with the full value length, not just the prefix length.
            return@map IconsReference(uExpression, host, it, expValue.length)
        }.let {
            return it.toTypedArray()
        }
    }

}
