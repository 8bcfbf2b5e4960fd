// Stand-in for IntelliJ's com.intellij.codeInsight.template.impl.TemplateManagerImpl (not in kotlin-compiler): whether a template applies at an offset: where one of the declared context types (liveTemplateContext) that it is enabled in holds, or, enabled in none, wherever the file is valid.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class TemplateManagerImpl extends TemplateManager {
    public TemplateManagerImpl(@NotNull Project project) {
        super(project);
    }

    public static boolean isApplicable(@NotNull PsiFile file, int offset, @NotNull TemplateImpl template) {
        if (!file.isValid() || offset < 0 || offset > file.getTextLength()) {
            return false;
        }
        return template.getContexts().isEmpty() || ApplicationManager.getApplication().getExtensionArea()
                .getExtensionPoint(TemplateContextType.EP_NAME).getExtensionList().stream()
                .anyMatch(type -> template.getContexts().contains(type.getContextId()) && type.isInContext(file, offset));
    }
}
