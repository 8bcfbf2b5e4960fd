/*
 * Resolves each string in the screenIds argument of the ScreenAccess role annotation. The
 * companion pattern picks those expressions, and the provider evaluates each one to a constant and
 * offers both a screen-alias reference and a menu-item reference for the same text.
 */
package com.telsaria.studio.intellij.reference.provider.role

import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.telsaria.studio.intellij.reference.provider.MenuItemReference
import com.telsaria.studio.intellij.reference.provider.screen.ScreenAliasReference
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UastUtils

class URoleScreenAccessReferenceProvider : SUastReferenceProvider() {
    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost,
                                                 context: ProcessingContext): Array<PsiReference> {
        // Null when the entry has no constant string value, in which case the screen and menu-item
        // references are not built.
        val screenId = UastUtils.evaluateString(uExpression)

        if (screenId != null) {
            val screenAlias = screenId

            // Both references share the host and the id, so one screenIds entry can resolve to a
            // screen and to a menu item at once.
            return arrayOf(ScreenAliasReference(screenAlias, host, false), MenuItemReference(screenAlias, host, null))
        } else {
            noReference()
        }
    }

    companion object {
        /**
         * Only the screenIds parameter of ScreenAccess is matched, and the annotation is selected
         * by its fully qualified name.
         */
        val pattern: UExpressionPattern<*, *> = UastPatterns.injectionHostUExpression()
                .annotationParams("com.telsaria.cuba.security.app.role.annotation.ScreenAccess",
                        StandardPatterns.string().oneOf("screenIds"))
    }
}
