/*
 * Rewrites a Kotlin call into a call on a named logger field. The call is found from the flagged
 * element, and its name picks the form. For printStackTrace, the receiver becomes the throwable of
 * an error log. Any other call logs its first argument at info or error level. The new text is
 * parsed into an expression and swapped in, replacing the whole qualified expression when the call
 * is its selector.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtQualifiedExpression

private const val PRINT_STACK_TRACE_NAME = "printStackTrace"

class KtTransformToLogLanguageService : TransformToLogLanguageService {
    override fun invoke(psiElement: PsiElement, loggerFieldName: String, isOut: Boolean) {
        // A call is used as is, a dot-qualified element yields its direct call child, and anything
        // else searches upward; with no call, the fix stops.
        var call =
            when (psiElement) {
                is KtCallExpression -> psiElement
                is KtDotQualifiedExpression -> PsiTreeUtil.getChildOfType(psiElement, KtCallExpression::class.java)
                else -> PsiTreeUtil.getParentOfType(psiElement, KtCallExpression::class.java)
            }

        if (call == null)
            return

        val callName = PsiTreeUtil.getChildOfType(call, KtNameReferenceExpression::class.java)
        if (callName == null)
            return

        val replaceText : String
        var arg : PsiElement

        if (PRINT_STACK_TRACE_NAME == callName.text) {
            // The receiver of printStackTrace() becomes the logged throwable
            val parent = call.parent!!
            // The receiver may be a plain name such as e or a dotted chain such as ex.cause; with
            // neither, no edit is made.
            arg = PsiTreeUtil.getChildOfType(parent, KtNameReferenceExpression::class.java) ?: PsiTreeUtil.getChildOfType(parent, KtDotQualifiedExpression::class.java) ?: return

            replaceText = "${loggerFieldName}.error(\"Error\", ${arg.text})"
        } else {
            val value = call.valueArguments.firstOrNull()
            // isOut chooses the level, so the same fix serves both output-style and error-style
            // statements.
            val logMethod = if (isOut) "info" else "error"

            // With no argument, the logger gets an empty string literal, e.g. logger.info("").
            var result = "\"\""
            if (value != null) {
                result = value.text
            }

            replaceText = "${loggerFieldName}.$logMethod($result)"
        }

        val newLog = KtPsiFactory(psiElement.project, false).createExpression(replaceText)

        // Replacing the qualified parent drops the old receiver: System.out.println(x) becomes
        // logger.info(x), not System.out.logger.info(x).
        val callParent = call.parent
        (if (callParent is KtQualifiedExpression && callParent.selectorExpression == call) callParent
            else psiElement
                ).replace(newLog)
    }
}
