// Stand-in for UAST's annotation helpers (org.jetbrains.uast, class UAnnotationUtils), which
// kotlin-compiler lacks: written from the callers. They find the annotation whose attribute value holds
// a node, and the attribute's name (null for the unnamed value); also called as UAnnotationUtils.x(...).
package org.jetbrains.uast

import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiNameValuePair
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtValueArgument

/** The annotation node whose attribute holds the node, with the attribute's name. */
fun getContainingUAnnotationEntry(uElement: UElement?): Pair<UAnnotation, String?>? {
    val psi = uElement?.sourcePsi ?: return null
    val ktEntry = PsiTreeUtil.getParentOfType(psi, KtAnnotationEntry::class.java, false)
    if (ktEntry != null) {
        val argument = PsiTreeUtil.getParentOfType(psi, KtValueArgument::class.java, false)
                ?.takeIf { PsiTreeUtil.isAncestor(ktEntry, it, true) }
        val annotation = ktEntry.toUElement() as? UAnnotation ?: return null
        return annotation to argument?.getArgumentName()?.asName?.asString()
    }
    val javaAnnotation = PsiTreeUtil.getParentOfType(psi, PsiAnnotation::class.java, false) ?: return null
    val pair = PsiTreeUtil.getParentOfType(psi, PsiNameValuePair::class.java, false)
            ?.takeIf { PsiTreeUtil.isAncestor(javaAnnotation, it, true) }
    val annotation = javaAnnotation.toUElement() as? UAnnotation ?: return null
    return annotation to pair?.name
}

/** The Java annotation whose attribute holds the node, with the attribute's name. */
fun getContainingAnnotationEntry(uElement: UElement?): Pair<PsiAnnotation, String?>? {
    val (annotation, name) = getContainingUAnnotationEntry(uElement) ?: return null
    val psi = annotation.javaPsi ?: return null
    return psi to name
}

object UAnnotationUtils {
    @JvmStatic
    fun getContainingUAnnotationEntry(uElement: UElement?): Pair<UAnnotation, String?>? =
            org.jetbrains.uast.getContainingUAnnotationEntry(uElement)

    @JvmStatic
    fun getContainingAnnotationEntry(uElement: UElement?): Pair<PsiAnnotation, String?>? =
            org.jetbrains.uast.getContainingAnnotationEntry(uElement)
}
