/*
 * Flags calls to the commons-logging Log methods warn, error or fatal whose only argument is a
 * Throwable. In such a call, commons-logging receives the throwable as the message object rather
 * than as the separate throwable argument. The argument is marked with a message that embeds its
 * source text.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.util.JavaExpressionUtil;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiType;

class LogExceptionLosesStacktraceInspectionVisitor extends JavaElementVisitor {
    private ProblemsHolder holder;
    final LogExceptionLosesStacktraceInspection inspection;

    public LogExceptionLosesStacktraceInspectionVisitor(LogExceptionLosesStacktraceInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    @Override
    public void visitMethodCallExpression(PsiMethodCallExpression expression) {
        // Only single-argument calls are considered, so log.error("failed", e) with two arguments
        // is never flagged.
        if (expression.getArgumentList().getExpressions().length != 1) {
            return;
        }

        PsiExpression incomingParam = expression.getArgumentList().getExpressions()[0];

        PsiType incomingParamType = incomingParam.getType();
        // An expression whose type cannot be resolved ends the check, as does any type
        // JavaExpressionUtil does not accept as a Throwable.
        if (incomingParamType == null || !JavaExpressionUtil.isInstanceof(incomingParamType, Throwable.class.getName())) {
            return;
        }

        // For example, log.error(e) with e an IOException passes both earlier checks and matches
        // "error", so e is highlighted; log.info(e) matches no listed method and is not reported.
        for (String logMethod : LogExceptionLosesStacktraceInspection.LOG_METHODS) {
            if (JavaExpressionUtil.isMethodCall(expression, "org.apache.commons.logging.Log", logMethod)) {
                String message = CubaResourceBundle.messageWithCubaPrefix(
                        "cuba.inspections.log.incorectMethodParametr",
                        incomingParam.getText()
                );
                holder.registerProblem(incomingParam, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
            }
        }
    }
}
