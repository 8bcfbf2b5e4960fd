// Stand-in for UAST's toUElement (org.jetbrains.uast, class UastContextKt), which kotlin-compiler lacks:
// written from the callers. Without the IDE's UAST language plug-ins, a PSI element becomes a thin view
// that carries it: a Java class, method or field (or a Kotlin one, through its light element, when the
// host registers Kotlin-as-Java support; else it stays a plain element) becomes
// a UClass, UMethod or UField; annotations, files, literals, calls, class literals and qualified
// references get their node; any other Java or Kotlin expression is a UExpression, anything else a
// plain UElement.
package org.jetbrains.uast

import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiCallExpression
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassObjectAccessExpression
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiExpression
import com.intellij.psi.PsiField
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLiteralExpression
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiReferenceExpression
import org.jetbrains.kotlin.asJava.elements.KtLightElement
import org.jetbrains.kotlin.asJava.toLightAnnotation
import org.jetbrains.kotlin.asJava.toLightClass
import org.jetbrains.kotlin.asJava.toLightElements
import org.jetbrains.kotlin.asJava.toLightMethods
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClassLiteralExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtConstantExpression
import org.jetbrains.kotlin.psi.KtEnumEntry
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.KtStringTemplateExpression

fun PsiElement?.toUElement(): UElement? = when (this) {
    null -> null
    is KtLightElement<*, *> -> kotlinOrigin?.toUElement() ?: javaView(this)
    is KtEnumEntry -> if (!hasLightSupport()) PsiUElement(this) else toLightElements().filterIsInstance<PsiField>().firstOrNull()?.let { UEnumConstantView(this, it) } ?: PsiUElement(this)
    is KtClassOrObject -> if (!hasLightSupport()) PsiUElement(this) else toLightClass()?.let { UClassView(this, it) } ?: PsiUElement(this)
    is KtNamedFunction -> if (!hasLightSupport()) PsiUElement(this) else toLightMethods().firstOrNull()?.let { UMethodView(this, it) } ?: PsiUElement(this)
    is KtProperty -> lightFieldView(this) ?: PsiUElement(this)
    is KtParameter -> lightFieldView(this) ?: PsiUElement(this)
    is KtAnnotationEntry -> UAnnotationView(this, if (hasLightSupport()) toLightAnnotation() else null)
    is KtFile -> UFileView(this)
    is KtStringTemplateExpression, is KtConstantExpression -> ULiteralView(this)
    is KtCallExpression -> UCallView(this)
    is KtClassLiteralExpression -> UClassLiteralView(this)
    is KtQualifiedExpression -> UQualifiedView(this)
    is KtExpression -> PsiUExpressionView(this)
    is PsiFile -> if (this is com.intellij.psi.PsiClassOwner) UFileView(this) else PsiUElement(this)
    is PsiLiteralExpression -> ULiteralView(this)
    is PsiCallExpression -> UCallView(this)
    is PsiClassObjectAccessExpression -> UClassLiteralView(this)
    is PsiReferenceExpression -> if (qualifierExpression != null) UQualifiedView(this) else PsiUExpressionView(this)
    is PsiExpression -> PsiUExpressionView(this)
    else -> javaView(this)
}

/** Light (Java) elements of Kotlin declarations need the host's Kotlin-as-Java support service. */
internal fun PsiElement.hasLightSupport(): Boolean =
        com.intellij.openapi.components.ServiceManager.getService(project, org.jetbrains.kotlin.asJava.KotlinAsJavaSupport::class.java) != null

private fun lightFieldView(declaration: KtElement): UElement? =
        if (!declaration.hasLightSupport()) null else declaration.toLightElements().filterIsInstance<PsiField>().firstOrNull()?.let { UFieldView(declaration, it) }

private fun javaView(element: PsiElement): UElement = when (element) {
    is PsiClass -> UClassView(element.sourceOf(), element)
    is PsiMethod -> UMethodView(element.sourceOf(), element)
    is PsiField -> fieldView(element)
    is PsiAnnotation -> UAnnotationView(element.sourceOf(), element)
    else -> PsiUElement(element)
}

/** The element's node when it is of the given kind, else null. */
fun <T : UElement> PsiElement?.toUElement(cls: Class<out T>): T? {
    val u = toUElement() ?: return null
    @Suppress("UNCHECKED_CAST")
    return if (cls.isInstance(u)) u as T else null
}

inline fun <reified T : UElement> PsiElement?.toUElementOfType(): T? = toUElement(T::class.java)

inline fun <reified T : UElement> PsiElement?.getUastParentOfType(): T? = getUastParentOfType(T::class.java)

/** The nearest node of the given kind that holds the element (the element's own node included). */
fun <T : UElement> PsiElement?.getUastParentOfType(cls: Class<out T>): T? {
    var e = this
    while (e != null && e !is PsiFile) {
        e.toUElement(cls)?.let { return it }
        e = e.parent
    }
    return (e as? PsiFile)?.toUElement(cls)
}

/** The project's UAST context: the callers only read its project. */
class UastContext(val project: com.intellij.openapi.project.Project)
