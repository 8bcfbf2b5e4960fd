// Stand-in for IntelliJ's com.intellij.codeInsight.template.TemplateContextType (not in kotlin-compiler): where live templates of a context apply.
package com.intellij.codeInsight.template;

import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public abstract class TemplateContextType {
    private final String contextId;
    private final String presentableName;

    protected TemplateContextType(@NotNull String id, @NotNull String presentableName) {
        this.contextId = id;
        this.presentableName = presentableName;
    }

    @NotNull
    public String getContextId() {
        return contextId;
    }

    @NotNull
    public String getPresentableName() {
        return presentableName;
    }

    public abstract boolean isInContext(@NotNull PsiFile file, int offset);
}
