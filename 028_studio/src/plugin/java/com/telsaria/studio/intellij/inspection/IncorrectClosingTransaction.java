/*
 * Builds the transaction-closing visitor and provides two PSI helpers that it calls.
 * hasDangerousCodeBeforeTry tells whether anything other than a harmless declaration sits between
 * a transaction's declaration or assignment and the following try. getNearestBlockCode gives the
 * innermost code block around an element.
 */
package com.telsaria.studio.intellij.inspection;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.dupLocator.util.DuplocatorUtil;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiTryStatement;
import com.intellij.psi.impl.source.tree.java.PsiLocalVariableImpl;
import com.intellij.psi.util.PsiUtil;
import com.siyeh.ig.psiutils.ExpressionUtils;
import com.siyeh.ig.psiutils.ParenthesesUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IncorrectClosingTransaction extends LocalInspectionTool {

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly, @NotNull LocalInspectionToolSession session) {
        return new IncorrectClosingTransactionVisitor(this, holder);
    }


    final boolean hasDangerousCodeBeforeTry(PsiElement element, PsiTryStatement statement) {
        PsiElement parent = element.getParent();

        // For a declared variable, the declaration statement is the start; for an assignment, its
        // parent statement is. After Transaction tx = createTransaction(); a following int n = 0;
        // is harmless and the result is false, while a call such as log(); makes it true.
        if (parent instanceof PsiDeclarationStatement || element instanceof PsiAssignmentExpression) {

            PsiElement elementsCode = parent.getNextSibling();
            while (elementsCode != null && !elementsCode.equals(statement)) {

                if (!DuplocatorUtil.isIgnoredNode(elementsCode)) {
                    if (elementsCode instanceof PsiDeclarationStatement) {
                        if (!safeDeclarationStatement((PsiDeclarationStatement) elementsCode)) {
                            return true;
                        }

                    } else {
                        return true;
                    }
                }
                elementsCode = elementsCode.getNextSibling();
            }
        }
        return false;
    }

    private boolean safeDeclarationStatement(PsiDeclarationStatement declaration) {
        // Only a declaration whose sole child is a local variable can be harmless; anything else
        // returns false.
        if (declaration.getChildren().length == 1 && declaration.getChildren()[0] instanceof PsiLocalVariableImpl) {
            PsiExpression expression = ((PsiLocalVariableImpl) declaration.getChildren()[0]).getInitializer();

            // A missing initializer passes the last test, because stripParentheses returns null
            // for null, so String s; counts as harmless.
            return PsiUtil.isConstantExpression(expression)
                    || ExpressionUtils.isNullLiteral(expression)
                    || ParenthesesUtils.stripParentheses(expression) == null;
        }
        return false;
    }

    @Nullable
    final PsiElement getNearestBlockCode(PsiElement element) {
        PsiElement parent = element.getParent();
        while (parent != null) {
            if (parent instanceof PsiCodeBlock) {
                return parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
}
