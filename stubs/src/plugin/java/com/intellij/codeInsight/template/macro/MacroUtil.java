// Stand-in for IntelliJ's com.intellij.codeInsight.template.macro.MacroUtil (not in kotlin-compiler): turns a template result into a Java expression of the core's PSI at the template's place.
package com.intellij.codeInsight.template.macro;

import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiExpression;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nullable;

public final class MacroUtil {
    private MacroUtil() {
    }

    @Nullable
    public static PsiExpression resultToPsiExpression(@Nullable Result result, ExpressionContext context) {
        if (result == null) {
            return null;
        }
        Project project = context.getProject();
        String text = result.toString();
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return JavaPsiFacade.getElementFactory(project)
                    .createExpressionFromText(text, context.getPsiElementAtStartOffset());
        } catch (IncorrectOperationException e) {
            return null;
        }
    }
}
