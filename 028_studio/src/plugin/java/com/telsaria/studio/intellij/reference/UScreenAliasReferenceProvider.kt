/*
 * Adds screen alias references to string expressions passed as the first argument of
 * screen-opening calls. The companion builds one pattern that matches either of two calls. The
 * first is a legacy openWindow, openEditor or openLookup call whose receiver is a frame or window
 * manager type. The second is a create call whose receiver is a Screens type. The provider then
 * evaluates the matched expression to a string and wraps it in a ScreenAliasReference.
 */
package com.telsaria.studio.intellij.reference

import com.telsaria.studio.intellij.reference.provider.screen.ScreenAliasReference
import com.intellij.patterns.PsiClassPattern
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.UastInjectionHostReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UastUtils

class UScreenAliasReferenceProvider : UastInjectionHostReferenceProvider() {
    companion object {
        /**
         * The false argument lets the receiver's class match the named types themselves, not only
         * their inheritors.
         */
        private val legacyClassPattern =
            PsiClassPattern()
                .inheritorOf(
                    false,
                    PsiClassPattern().withQualifiedName(
                        StandardPatterns.string().oneOf(
                            "com.telsaria.cuba.gui.components.AbstractFrame",
                            "com.telsaria.cuba.gui.components.HasWindowManager"
                        )
                    )
                )
        private val legacyMethodPattern = UastPatterns.callExpression()
            .withMethodName(StandardPatterns.string().oneOf("openWindow", "openEditor", "openLookup"))
            .withReceiver(legacyClassPattern)

        private val classPattern =
            PsiClassPattern()
                .inheritorOf(
                    false,
                    PsiClassPattern().withQualifiedName(
                        StandardPatterns.string().oneOf(
                            "com.telsaria.cuba.gui.Screens"
                        )
                    )
                )
        private val methodPattern = UastPatterns.callExpression()
            .withMethodName("create")
            .withReceiver(classPattern)

        /**
         * Only index 0, the first argument, is matched, so later arguments of the same calls get
         * no references.
         */
        val myPattern =
            UastPatterns.injectionHostUExpression()
                .callParameter(0, StandardPatterns.or(legacyMethodPattern, methodPattern))
    }

    override fun getReferencesForInjectionHost(
        uExpression: UExpression,
        host: PsiLanguageInjectionHost,
        context: ProcessingContext
    ): Array<PsiReference> {
        // An argument that cannot be evaluated to a string gives null and no reference. A blank
        // result such as " " also gives none.
        val name = UastUtils.evaluateString(uExpression)
        if (name != null) {
            if (name.isBlank()) return emptyArray()
            return arrayOf(ScreenAliasReference(name, host, false))
        }
        return PsiReference.EMPTY_ARRAY
    }
}
