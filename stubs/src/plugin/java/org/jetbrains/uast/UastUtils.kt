// Stand-in for UAST's evaluateString (org.jetbrains.uast, class UastUtils), which kotlin-compiler lacks:
// written from the callers. It evaluates the expression's source as a constant string: string literals
// without templates, their concatenation with '+', parentheses, and names whose reference (from the
// host's reference providers) leads to a property or field (a val) with a constant string value; Java
// expressions go through the core's constant evaluator. Anything else is null.
@file:JvmName("UastUtils")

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
