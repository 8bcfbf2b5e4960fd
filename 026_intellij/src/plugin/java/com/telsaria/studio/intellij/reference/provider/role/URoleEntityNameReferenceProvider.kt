/*
 * Gives each string value of the entityName parameter, in either the entity or the
 * entity-attribute permission annotation, a reference. The companion pattern selects those
 * expressions, and the provider evaluates each one to a constant string and wraps it in an
 * EntityReference anchored on the injection host.
 */
package com.telsaria.studio.intellij.reference.provider.role

import com.telsaria.studio.backend.role.RoleAccessType
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.telsaria.studio.intellij.reference.provider.EntityReference
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UastUtils

class URoleEntityNameReferenceProvider : SUastReferenceProvider() {

    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost,
                                                 context: ProcessingContext): Array<PsiReference> {
        // Yields null when the expression has no compile-time string value, for example a
        // non-constant variable, and then no EntityReference is built.
        val entityName = UastUtils.evaluateString(uExpression)

        if (entityName != null) {
            return arrayOf(EntityReference(entityName, host))
        } else {
            noReference()
        }
    }

    companion object {
        /**
         * Matches only the entityName argument, and only when the annotation's qualified name is
         * one of the two permission annotation names taken from RoleAccessType.
         */
        val pattern: UExpressionPattern<*, *> = UastPatterns.injectionHostUExpression()
                .annotationParam(StandardPatterns.string()
                        .oneOf(RoleAccessType.EntityPermissions.annotationFqn,
                                RoleAccessType.EntityAttributePermissions.annotationFqn),
                        "entityName")
    }
}
