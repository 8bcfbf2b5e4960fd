/*
 * Links the string given as the subject parameter of the Install annotation to the installation
 * point of the method it annotates. The companion pattern picks those annotation values.
 * getReferencesForInjectionHost climbs to the enclosing method and checks it with
 * InstalledMethodsUtils. It then wraps the host and that method in an inner reference. The
 * reference only looks up the target later, in resolve.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiReference
import com.intellij.psi.UastInjectionHostReferenceProvider
import com.intellij.util.ProcessingContext
import com.intellij.psi.PsiReferenceBase
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.getParentOfType

class CubaInstallSubjectReferenceProvider : UastInjectionHostReferenceProvider() {

    override fun getReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        // An annotation value outside any method, or a method with no Java PSI, gets no reference.
        val method = uExpression.getParentOfType<UMethod>() ?: return PsiReference.EMPTY_ARRAY
        val psiElement = method.javaPsi ?: return PsiReference.EMPTY_ARRAY

        // Methods that InstalledMethodsUtils does not treat as installed get no reference, so
        // their subject strings stay plain text.
        if (!InstalledMethodsUtils.isInstalledMethod(psiElement)) {
            return PsiReference.EMPTY_ARRAY;
        }

        return arrayOf(InstallPointSubjectReference(host, psiElement))
    }

    private inner class InstallPointSubjectReference(element: PsiElement, private val myMethod: PsiMethod) : PsiReferenceBase<PsiElement>(element) {

        override fun resolve(): PsiElement? {
            // Resolution is redone on every call and yields null when no installation point is
            // found.
            return InstalledMethodsUtils.findInstalledMethodInstallationPoint(myMethod)
        }

        override fun getVariants(): Array<Any> {
            // No completion variants are offered for the subject string.
            return arrayOf()
        }
    }

    companion object {
        val pattern: UExpressionPattern<*, *> = UastPatterns
            .injectionHostUExpression()
            .annotationParam(
                "com.telsaria.cuba.gui.screen.Install",
                "subject"
            )
    }
}
