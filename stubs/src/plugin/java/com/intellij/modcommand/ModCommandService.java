// Stand-in for IntelliJ's com.intellij.modcommand.ModCommandService (not in kotlin-compiler): makes an intention usable where a quick fix is expected.
package com.intellij.modcommand;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class ModCommandService {
    private static final ModCommandService INSTANCE = new ModCommandService();

    /**
     * A fixed static instance is returned here, where IntelliJ looks up the application service,
     * so no running Application is needed.
     */
    public static ModCommandService getInstance() {
        return INSTANCE;
    }

    @NotNull
    public LocalQuickFix wrapToQuickFix(@NotNull IntentionAction action) {
        if (action instanceof LocalQuickFix) {
            return (LocalQuickFix) action;
        }
        return new LocalQuickFix() {
            @NotNull
            @Override
            public String getName() {
                return action.getText();
            }

            @NotNull
            @Override
            public String getFamilyName() {
                return action.getFamilyName();
            }

            @Override
            public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
                PsiElement element = descriptor.getPsiElement();
                action.invoke(project, null, element == null ? null : element.getContainingFile());
            }
        };
    }
}
