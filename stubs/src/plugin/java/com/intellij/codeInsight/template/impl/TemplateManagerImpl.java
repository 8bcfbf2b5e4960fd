// Stand-in for IntelliJ's com.intellij.codeInsight.template.impl.TemplateManagerImpl (not in kotlin-compiler): whether a template applies at an offset (templates here carry no context, so wherever the file is valid).
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class TemplateManagerImpl extends TemplateManager {
    public TemplateManagerImpl(@NotNull Project project) {
        super(project);
    }

    public static boolean isApplicable(@NotNull PsiFile file, int offset, @NotNull TemplateImpl template) {
        return file.isValid() && offset >= 0 && offset <= file.getTextLength();
    }
}
