/*
 * Reports such a call unless it lies directly in a finally block whose try follows the variable's
 * last assignment in the same code block, with only harmless declarations in between. Each failed
 * check reports the call and returns, so a call is reported at most once. Calls that do not lead
 * to a local variable or a code block are skipped without a report.
 */
package com.telsaria.studio.intellij.inspection;

import com.google.common.base.Objects;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiTryStatement;

import java.util.Map;
import java.util.TreeMap;

/**
 * Checks end() and close() calls on com.telsaria.cuba.core.Transaction when the call is on a local
 * variable.
 */
class IncorrectClosingTransactionVisitor extends JavaElementVisitor {

    private ProblemsHolder holder;
    final IncorrectClosingTransaction inspection;

    public IncorrectClosingTransactionVisitor(IncorrectClosingTransaction inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    @Override
    public void visitMethodCallExpression(PsiMethodCallExpression expression) {
        PsiMethod method = expression.resolveMethod();
        if (method == null) {
            return;
        }

        PsiClass aClass = method.getContainingClass();
        if (aClass == null) {
            return;
        }

        String methodName = method.getName();

        // The class that declares the resolved method is matched by qualified name, so end and
        // close on other types are ignored.
        if ("com.telsaria.cuba.core.Transaction".equals(aClass.getQualifiedName()) && ("end".equals(methodName) || "close".equals(methodName))) {
            // Only a plain reference qualifier counts: tx.end() is checked, getTx().end() is
            // skipped here, and this.tx.end() resolves to a field and is skipped below.
            PsiExpression expressionUnderMethod = expression.getMethodExpression().getQualifierExpression();
            if (!(expressionUnderMethod instanceof PsiReferenceExpression)) {
                return;
            }

            PsiElement origin = ((PsiReferenceExpression) expressionUnderMethod).resolve();
            if (!(origin instanceof PsiLocalVariable)) {
                return;
            }

            PsiElement surroundingCodeBlock = inspection.getNearestBlockCode(expression);
            if (surroundingCodeBlock == null) {
                return;
            }
            // The call's innermost block must be the finally block itself. A call in the try body,
            // in a catch block, or in an if inside finally is reported; for example, try {
            // tx.end(); } is reported.
            PsiElement surroundingTryStatement = surroundingCodeBlock.getParent();
            if (!(surroundingTryStatement instanceof PsiTryStatement)) {
                registerProblem(expression);
                return;
            }

            if (!surroundingCodeBlock.equals(((PsiTryStatement) surroundingTryStatement).getFinallyBlock())) {
                registerProblem(expression);
                return;
            }

            PsiTryStatement parentTryStatement = (PsiTryStatement) surroundingTryStatement;

            PsiElement originBlockCode = inspection.getNearestBlockCode(origin);
            if (originBlockCode == null) {
                return;
            }

            // This is the assignment the try is checked against, or the declaration itself when no
            // assignment precedes the try.
            PsiElement lastAssignment = getNearestTxAssignment(origin, originBlockCode, parentTryStatement);

            // The return here keeps the block check below from reporting the same call a second
            // time.
            if (inspection.hasDangerousCodeBeforeTry(lastAssignment, parentTryStatement)) {
                registerProblem(expression);
                return;
            }

            PsiElement pairBlockCode = inspection.getNearestBlockCode(lastAssignment);

            // getNearestBlockCode starts from the parent, so for the finally block it returns the
            // block that contains the try statement.
            PsiElement nearestBlockCode = parentTryStatement.getFinallyBlock();

            // That block must equal the declaration's block when no earlier assignment exists, and
            // the assignment's block otherwise. Declaring tx in a method body but assigning it
            // inside an if gives two different blocks.
            if (!Objects.equal(inspection.getNearestBlockCode(nearestBlockCode),
                    origin.equals(lastAssignment) ? originBlockCode : pairBlockCode)) {
                registerProblem(expression);
            }
        }
    }

    /**
     * Collects every assignment to the variable anywhere in its declaring block, nested ones
     * included, keyed by start offset, and picks the last one that starts before the try. With
     * assignments at offsets 120 and 480 and the try at 300, the one at 120 is used; if none
     * starts earlier, the declaration is returned.
     */
    private PsiElement getNearestTxAssignment(final PsiElement origin, PsiElement originBlockCode, final PsiTryStatement parentTryStatement) {
        final TreeMap<Integer, PsiElement> assignments = new TreeMap<>();

        originBlockCode.accept(new JavaRecursiveElementVisitor() {
            @Override
            public void visitAssignmentExpression(PsiAssignmentExpression expression) {
                // Calling super first keeps the recursion going into the assignment's children, so
                // nested assignments are collected too.
                super.visitAssignmentExpression(expression);

                PsiExpression leftExpression = expression.getLExpression();

                if (leftExpression instanceof PsiReferenceExpression) {

                    PsiElement leftBinding = ((PsiReferenceExpression) leftExpression).resolve();

                    if (origin.equals(leftBinding)) {
                        assignments.put(expression.getTextOffset(), expression);
                    }
                }
            }
        });

        if (assignments.isEmpty()) {
            return origin;
        }

        Map.Entry<Integer, PsiElement> lastAssignmentEntry = assignments.lowerEntry(parentTryStatement.getTextOffset());
        return lastAssignmentEntry == null ? origin : lastAssignmentEntry.getValue();
    }

    private void registerProblem(PsiElement element) {
        String description = CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.incorrectClosingTransaction.wrong");
        holder.registerProblem(element, description, LocalQuickFix.EMPTY_ARRAY);
    }
}
