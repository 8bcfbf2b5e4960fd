/*
 * Attaches a SpecificPermissionReference to each constant string given in the permissions argument
 * of the SpecificAccess role annotation. The companion pattern selects those expressions, and the
 * provider evaluates them.
 */
package com.telsaria.studio.intellij.reference.provider.role

import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UastUtils

class URoleSpecificAccessReferenceProvider : SUastReferenceProvider() {
    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost,
                                                 context: ProcessingContext): Array<PsiReference> {
        // A non-constant expression evaluates to null, and no SpecificPermissionReference is built
        // for it.
        val permissionId = UastUtils.evaluateString(uExpression)

        if (permissionId != null) {
            return arrayOf(SpecificPermissionReference(host, permissionId))
        } else {
            noReference()
        }
    }

    companion object {
        /**
         * Only the permissions parameter of this one annotation is matched, with the annotation
         * identified by its fully qualified name.
         */
        val pattern: UExpressionPattern<*, *> =
                UastPatterns.injectionHostUExpression()
                        .annotationParam("com.telsaria.cuba.security.app.role.annotation.SpecificAccess", "permissions")
    }
}
