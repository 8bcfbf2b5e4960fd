// Stand-in for UAST's evaluateString and tree helpers (org.jetbrains.uast, class UastUtils), which
// kotlin-compiler lacks: written from the callers. The helpers walk the nodes' parents (see UElement).
// The callers (Java and Kotlin) also call them as UastUtils.x(...): the object UastUtils hands them on.
// evaluateString evaluates the expression's source as a constant string: string literals
// without templates, their concatenation with '+', parentheses, and names whose reference (from the
// host's reference providers) leads to a property or field (a val) with a constant string value; Java
// expressions go through the core's constant evaluator. Anything else is null.
package org.jetbrains.uast

import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiExpression
import com.intellij.psi.PsiField
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtBinaryExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtEscapeStringTemplateEntry
import org.jetbrains.kotlin.psi.KtLiteralStringTemplateEntry
import org.jetbrains.kotlin.psi.KtParenthesizedExpression
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtReferenceExpression
import org.jetbrains.kotlin.psi.KtStringTemplateExpression

fun UExpression.evaluateString(): String? = sourcePsi?.let { evaluateString(it, 0) }

/** The nearest node of the given kind that holds the element (the element's own node included). */
fun <T : UElement> PsiElement?.findContaining(clazz: Class<T>): T? = getUastParentOfType(clazz)

/** The nearest parent node of the given kind (the node itself too when strict is false). */
@JvmOverloads
fun <T : UElement> UElement?.getParentOfType(parentClass: Class<out UElement>, strict: Boolean = true): T? {
    var u: UElement? = if (strict) this?.uastParent else this
    while (u != null) {
        @Suppress("UNCHECKED_CAST")
        if (parentClass.isInstance(u)) return u as T
        u = u.uastParent
    }
    return null
}

inline fun <reified T : UElement> UElement?.getParentOfType(strict: Boolean = true): T? = getParentOfType(T::class.java, strict)

fun UElement?.getContainingUClass(): UClass? = getParentOfType(UClass::class.java)

fun UElement?.getContainingUMethod(): UMethod? = getParentOfType(UMethod::class.java)

fun UElement?.getContainingUVariable(): UVariable? = getParentOfType(UVariable::class.java)

/** The file node that holds the node (the node itself when it is one). */
fun UElement.getContainingUFile(): UFile? = this as? UFile ?: getParentOfType(UFile::class.java)

/** The node of the declaration or reference that an identifier names: the node of its nearest parent that has one. */
fun getUParentForIdentifier(identifier: PsiElement): UElement? {
    var parent = identifier.parent
    while (parent != null && parent !is com.intellij.psi.PsiFile) {
        val u = parent.toUElement()
        if (u != null && u !is PsiUElement) return u
        parent = parent.parent
    }
    return null
}

@JvmName("getUParentForIdentifierOf")
fun PsiElement.getUParentForIdentifier(): UElement? = getUParentForIdentifier(this)

/** The call that the node is (or, through a qualified reference, ends in). */
fun UElement?.getUCallExpression(): UCallExpression? = when (this) {
    is UCallExpression -> this
    is UQualifiedReferenceExpression -> selector as? UCallExpression
    else -> null
}

val UElement?.sourcePsiElement: PsiElement?
    get() = this?.sourcePsi

@JvmName("sourcePsiElementOf")
fun UElement?.getSourcePsiElement(): PsiElement? = this?.sourcePsi

/** What the node refers to, when it is a reference or a call. */
fun UElement?.tryResolve(): PsiElement? = (this as? UResolvable)?.resolve()
        ?: this?.sourcePsi?.references?.asSequence()?.mapNotNull { it.resolve() }?.firstOrNull()

/** The project of the node's PSI. */
fun UElement.getUastContext(): UastContext = UastContext(sourcePsi!!.project)

/** depth bounds the walk through references, which a cycle of constants would make endless */
private fun evaluateString(element: PsiElement, depth: Int): String? {
    if (depth > 16) return null
    return when (element) {
        is KtStringTemplateExpression -> {
            val text = StringBuilder()
            for (entry in element.entries) {
                when (entry) {
                    is KtLiteralStringTemplateEntry -> text.append(entry.text)
                    is KtEscapeStringTemplateEntry -> text.append(entry.unescapedValue)
                    else -> return null
                }
            }
            text.toString()
        }
        is KtParenthesizedExpression -> element.expression?.let { evaluateString(it, depth + 1) }
        is KtBinaryExpression -> {
            if (element.operationToken != KtTokens.PLUS) return null
            val left = element.left?.let { evaluateString(it, depth + 1) } ?: return null
            val right = element.right?.let { evaluateString(it, depth + 1) } ?: return null
            left + right
        }
        is KtDotQualifiedExpression -> element.selectorExpression?.let { evaluateString(it, depth + 1) }
        is KtReferenceExpression -> when (val target = element.references.firstOrNull()?.resolve()) {
            is KtProperty -> if (target.isVar) null else target.initializer?.let { evaluateString(it, depth + 1) }
            is PsiField -> target.computeConstantValue() as? String
            else -> null
        }
        is PsiExpression -> JavaPsiFacade.getInstance(element.project).constantEvaluationHelper
                .computeConstantExpression(element) as? String
        else -> null
    }
}

object UastUtils {
    @JvmStatic
    fun evaluateString(expression: UExpression?): String? = expression?.evaluateString()

    @JvmStatic
    fun <T : UElement> findContaining(element: PsiElement?, clazz: Class<T>): T? = element.findContaining(clazz)

    @JvmStatic
    @JvmOverloads
    fun <T : UElement> getParentOfType(element: UElement?, parentClass: Class<out UElement>, strict: Boolean = true): T? =
            element.getParentOfType(parentClass, strict)

    @JvmStatic
    fun getContainingUClass(element: UElement?): UClass? = element.getContainingUClass()

    @JvmStatic
    fun getContainingUMethod(element: UElement?): UMethod? = element.getContainingUMethod()

    @JvmStatic
    fun getContainingUVariable(element: UElement?): UVariable? = element.getContainingUVariable()

    @JvmStatic
    fun getContainingUFile(element: UElement): UFile? = element.getContainingUFile()

    @JvmStatic
    fun getUParentForIdentifier(identifier: PsiElement): UElement? = org.jetbrains.uast.getUParentForIdentifier(identifier)

    @JvmStatic
    fun getUastContext(element: UElement): UastContext = element.getUastContext()

    @JvmStatic
    fun tryResolve(element: UElement?): PsiElement? = element.tryResolve()
}
