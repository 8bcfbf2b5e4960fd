// Stand-in for IntelliJ's com.intellij.codeInsight.template.TemplateContextType (not in kotlin-compiler): where live templates of a context apply; plug-ins declare theirs on liveTemplateContext.
package com.intellij.codeInsight.template;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the context's id and display name; subclasses decide by file and offset whether templates
 * apply.
 */
public abstract class TemplateContextType {
    public static final ExtensionPointName<TemplateContextType> EP_NAME = ExtensionPointName.create("com.intellij.liveTemplateContext");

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
