/*
 * Rewrites a Java print call or printStackTrace call into a call on the named logger field,
 * replacing the original call expression in place.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.psi.PsiReferenceExpression
import com.intellij.psi.util.PsiTreeUtil

class JavaTransformToLogLanguageService : TransformToLogLanguageService {
    override fun invoke(psiElement: PsiElement, loggerFieldName: String, isOut: Boolean) {
        // The element itself is used if it is a call; otherwise the nearest enclosing call is
        // used. With neither, nothing changes.
        val methodCallExpression = if (psiElement is PsiMethodCallExpression)
            psiElement
        else
            PsiTreeUtil.getParentOfType(psiElement, PsiMethodCallExpression::class.java)
                ?: return

        // An unresolved call is left untouched.
        val resolvedMethod = methodCallExpression.resolveMethod()?: return

        val factory = PsiElementFactory.getInstance(psiElement.project)
        // For `e.printStackTrace()`, the qualifier `e` is taken as a reference or call child of
        // the method expression, giving `log.error("Error", e)`.
        val methodText: String = if (resolvedMethod.name == "printStackTrace") {
            val methodExpression = PsiTreeUtil.getChildOfType(methodCallExpression, PsiReferenceExpression::class.java)
                    ?: return
            val messageExpression = (PsiTreeUtil.getChildOfType(methodExpression, PsiReferenceExpression::class.java)
                    ?: PsiTreeUtil.getChildOfType(methodExpression, PsiMethodCallExpression::class.java))
                    ?: return
            "$loggerFieldName.error(\"Error\", ${messageExpression.text})"
        } else {
            // Other calls log only their first argument. With isOut true, `System.out.println(x)`
            // becomes `log.info(x)`; with isOut false it uses error. A call with no arguments logs
            // `""`.
            val argumentExpression = methodCallExpression.argumentList.expressions.firstOrNull()
            "$loggerFieldName.${if (isOut) "info" else "error"}(${argumentExpression?.text ?: "\"\""})"
        }
        // The original call is the parse context, so names in the new text resolve where the call
        // sits.
        val replacedMethodExpression = factory.createExpressionFromText(methodText, methodCallExpression)
        methodCallExpression.replace(replacedMethodExpression)
    }
}
