// Stand-in for UAST's expression nodes (org.jetbrains.uast UResolvable, ULiteralExpression,
// UCallExpression(Ex), UClassLiteralExpression, UQualifiedReferenceExpression; not in kotlin-compiler):
// thin views over the core's Java and Kotlin expression PSI. What needs the IDE's Kotlin resolution
// (a Kotlin call's target or receiver type) resolves through the PSI's own references, or is null.
package org.jetbrains.uast

import com.intellij.psi.PsiCallExpression
import com.intellij.psi.PsiClassObjectAccessExpression
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLiteralExpression
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.psi.PsiNewExpression
import com.intellij.psi.PsiReferenceExpression
import com.intellij.psi.PsiType
import org.jetbrains.kotlin.asJava.toLightClass
import org.jetbrains.kotlin.asJava.toLightMethods
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClassLiteralExpression
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.KtStringTemplateExpression

interface UResolvable {
    fun resolve(): PsiElement?
}

interface ULiteralExpression : UExpression {
    val value: Any?
        get() = evaluate()
    val isString: Boolean
        get() = value is String
}

enum class UastCallKind { METHOD_CALL, CONSTRUCTOR_CALL, NESTED_ARRAY_INITIALIZER, NEW_ARRAY_WITH_DIMENSIONS, NEW_ARRAY_WITH_INITIALIZER }

interface UCallExpression : UExpression, UResolvable {
    val methodName: String?
    val kind: UastCallKind
    val valueArguments: List<UExpression>
    val valueArgumentCount: Int
        get() = valueArguments.size
    val receiver: UExpression?
        get() = null
    val receiverType: PsiType?
        get() = null
    val returnType: PsiType?
        get() = expressionType
    override fun resolve(): PsiMethod?
    fun getArgumentForParameter(i: Int): UExpression? = valueArguments.getOrNull(i)
    /** The name the method is called by, as a node. */
    val methodIdentifier: UElement?
        get() = when (val s = sourcePsi) {
            is PsiMethodCallExpression -> s.methodExpression.referenceNameElement?.let { PsiUElement(it) }
            is KtCallExpression -> s.calleeExpression?.let { PsiUElement(it) }
            else -> null
        }
}

interface UCallExpressionEx : UCallExpression

/** A written type with the Java type it stands for. */
interface UTypeReferenceExpression : UExpression {
    val type: PsiType
}

interface UClassLiteralExpression : UExpression {
    val type: PsiType?
}

interface UQualifiedReferenceExpression : UExpression, UResolvable {
    val receiver: UExpression
    val selector: UExpression
}

// --- the views ---

internal open class PsiUElement(source: PsiElement) : ViewBase(source)

internal open class PsiUExpressionView(source: PsiElement) : ViewBase(source), UExpression

internal class UTypeReferenceView(source: PsiElement, override val type: PsiType) : ViewBase(source), UTypeReferenceExpression

internal class ULiteralView(source: PsiElement) : ViewBase(source), ULiteralExpression {
    override val isString: Boolean
        get() = sourcePsi is KtStringTemplateExpression || (sourcePsi as? PsiLiteralExpression)?.value is String
}

internal class UCallView(source: PsiElement) : ViewBase(source), UCallExpressionEx {
    override val methodName: String?
        get() = when (val s = sourcePsi) {
            is PsiMethodCallExpression -> s.methodExpression.referenceName
            is KtCallExpression -> (s.calleeExpression as? org.jetbrains.kotlin.psi.KtSimpleNameExpression)?.getReferencedName()
            else -> null
        }
    /**
     * A Java new expression counts as a constructor call here even when it creates an array, and
     * this stub never gives the array kinds. Java UAST gives NEW_ARRAY_WITH_DIMENSIONS or
     * NEW_ARRAY_WITH_INITIALIZER for array creation.
     */
    override val kind: UastCallKind
        get() = if (sourcePsi is PsiNewExpression) UastCallKind.CONSTRUCTOR_CALL
        else if (sourcePsi is KtCallExpression && resolve()?.isConstructor == true) UastCallKind.CONSTRUCTOR_CALL
        else UastCallKind.METHOD_CALL
    override val valueArguments: List<UExpression>
        get() = when (val s = sourcePsi) {
            is PsiCallExpression -> s.argumentList?.expressions?.map { it.toUElement() as UExpression } ?: emptyList()
            is KtCallExpression -> s.valueArguments.mapNotNull { it.getArgumentExpression()?.toUElement() as? UExpression }
            else -> emptyList()
        }
    override val receiver: UExpression?
        get() = when (val s = sourcePsi) {
            is PsiMethodCallExpression -> s.methodExpression.qualifierExpression?.toUElement() as? UExpression
            is KtCallExpression -> (s.parent as? KtQualifiedExpression)?.takeIf { it.selectorExpression == s }?.receiverExpression?.toUElement() as? UExpression
            else -> null
        }
    /**
     * Only a qualified Java call gets a receiver type here. A Kotlin call always gives null,
     * whereas Kotlin UAST gives the type of the call's receiver.
     */
    override val receiverType: PsiType?
        get() = (sourcePsi as? PsiMethodCallExpression)?.methodExpression?.qualifierExpression?.type
    // as Java UAST does, a qualified Java call (a.b()) is the selector of a qualified expression over the call
    override val uastParent: UElement?
        get() = (sourcePsi as? PsiMethodCallExpression)?.takeIf { it.methodExpression.qualifierExpression != null }
                ?.let { UQualifiedView(it) } ?: super<ViewBase>.uastParent
    override fun resolve(): PsiMethod? = when (val s = sourcePsi) {
        is PsiCallExpression -> s.resolveMethod()
        is KtCallExpression -> s.calleeExpression?.references?.asSequence()?.mapNotNull { it.resolve() }?.firstOrNull()?.let { target ->
            target as? PsiMethod ?: if (target.hasLightSupport()) target.toLightMethods().firstOrNull() else null
        }
        else -> null
    }
}

internal class UClassLiteralView(source: PsiElement) : ViewBase(source), UClassLiteralExpression {
    override val type: PsiType?
        get() = when (val s = sourcePsi) {
            is PsiClassObjectAccessExpression -> s.operand.type
            is KtClassLiteralExpression -> (s.receiverExpression?.references?.asSequence()?.mapNotNull { it.resolve() }?.firstOrNull()
                    ?.let { (it as? com.intellij.psi.PsiClass) ?: (it as? org.jetbrains.kotlin.psi.KtClassOrObject)?.takeIf { k -> k.hasLightSupport() }?.toLightClass() })
                    ?.let { com.intellij.psi.JavaPsiFacade.getElementFactory(s.project).createType(it) }
            else -> null
        }
}

internal class UQualifiedView(source: PsiElement) : ViewBase(source), UQualifiedReferenceExpression {
    override val receiver: UExpression
        get() = when (val s = sourcePsi) {
            is KtQualifiedExpression -> s.receiverExpression.toUElement() as UExpression
            is PsiMethodCallExpression -> s.methodExpression.qualifierExpression!!.toUElement() as UExpression
            else -> (sourcePsi as PsiReferenceExpression).qualifierExpression!!.toUElement() as UExpression
        }
    override val selector: UExpression
        get() = when (val s = sourcePsi) {
            is KtQualifiedExpression -> s.selectorExpression?.toUElement() as? UExpression ?: PsiUExpressionView(s)
            is PsiMethodCallExpression -> UCallView(s)
            else -> PsiUExpressionView((sourcePsi as PsiReferenceExpression).referenceNameElement ?: sourcePsi)
        }
    override fun resolve(): PsiElement? = when (val s = sourcePsi) {
        is KtQualifiedExpression -> s.selectorExpression?.references?.asSequence()?.mapNotNull { it.resolve() }?.firstOrNull()
        is PsiMethodCallExpression -> s.resolveMethod()
        else -> (sourcePsi as PsiReferenceExpression).resolve()
    }
}
