// Stand-in for IntelliJ's com.intellij.codeInsight.template.ExpressionContext (not in kotlin-compiler): where a template's expression is computed: project, editor, offset and the element there.
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface ExpressionContext {
    Project getProject();

    @Nullable
    Editor getEditor();

    int getStartOffset();

    @Nullable
    PsiElement getPsiElementAtStartOffset();

    /** The value of the running template's variable of that name. */
    @Nullable
    default TextResult getVariableValue(String variableName) {
        return null;
    }
}
