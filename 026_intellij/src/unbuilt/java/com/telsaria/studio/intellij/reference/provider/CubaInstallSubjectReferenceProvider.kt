/*
 * Makes the subject string of an Install annotation navigate to the point where the annotated
 * method is installed. The provider finds the method enclosing the annotation. Only when
 * InstalledMethodsUtils recognises that method as installed does it return one reference, whose
 * resolution is delegated back to InstalledMethodsUtils; in every other case it returns an empty
 * array. The reference offers no completion variants.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.getParentOfType

class CubaInstallSubjectReferenceProvider : SUastReferenceProvider() {

    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        // With strict set to true the search starts above the expression itself, so an annotation
        // on a method reaches that method.
        val method = uExpression.getParentOfType(UMethod::class.java, true)
        val psiMethod = method?.javaPsi
        if (psiMethod != null) {
            return if (InstalledMethodsUtils.isInstalledMethod(psiMethod)) {
                arrayOf(InstallPointSubjectReference(host, psiMethod))
            } else {
                PsiReference.EMPTY_ARRAY
            }
        }
        // Reached when the expression has no enclosing method, for example an annotation placed on
        // a class.
        return PsiReference.EMPTY_ARRAY
    }

    /**
     * Holds the method so that the installation point is looked up on each resolve call rather
     * than when references are built.
     */
    private inner class InstallPointSubjectReference(
            element: PsiElement,
            private val myMethod: PsiMethod
    ) : PsiReferenceBase<PsiElement>(element) {

        override fun resolve(): PsiElement? {
            return InstalledMethodsUtils.findInstalledMethodInstallationPoint(myMethod)
        }

        override fun getVariants(): Array<out Any> {
            return arrayOf()
        }
    }

    companion object {
        val pattern: UExpressionPattern<UExpression, *> =
                injectionHostUExpression()
                        .annotationParam("com.telsaria.cuba.gui.screen.Install", "subject")
    }
}
