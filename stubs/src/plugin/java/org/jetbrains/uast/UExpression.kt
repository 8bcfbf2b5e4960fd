// Stand-in for UAST's org.jetbrains.uast.UExpression (not in kotlin-compiler): the node of a Java or
// Kotlin expression (see toUElement); evaluateString reads its constant value, evaluate its constant
// value of any type.
package org.jetbrains.uast

import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiExpression
import com.intellij.psi.PsiType
import org.jetbrains.kotlin.psi.KtConstantExpression

interface UExpression : UElement {

    /** The expression's constant value: Java through the core's constant evaluator, Kotlin strings through evaluateString, Kotlin number/boolean literals from their text. */
    fun evaluate(): Any? {
        val psi = sourcePsi ?: return null
        if (psi is PsiExpression) {
            return JavaPsiFacade.getInstance(psi.project).constantEvaluationHelper.computeConstantExpression(psi)
        }
        if (psi is KtConstantExpression) {
            val text = psi.text
            return when {
                text == "true" || text == "false" -> text.toBoolean()
                text == "null" -> null
                else -> text.replace("_", "").trimEnd('L', 'l').toLongOrNull()?.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE && !text.endsWith("L")) it.toInt() else it }
                        ?: text.trimEnd('f', 'F').toDoubleOrNull()
            }
        }
        return evaluateString()
    }

    /** The Java type of a Java expression; null for Kotlin, whose types need the IDE's resolution. */
    val expressionType: PsiType?
        get() = (sourcePsi as? PsiExpression)?.type
}
