// Stand-in for IntelliJ's com.intellij.codeInsight.generation.actions.BaseGenerateAction (not in kotlin-compiler): a generate action over the class at the caret, run by its handler.
package com.intellij.codeInsight.generation.actions;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.actions.CodeInsightAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Offers its action only while the caret is inside a class that isValidForClass accepts, by
 * default any non-interface; the handler given at construction runs it.
 */
public class BaseGenerateAction extends CodeInsightAction {
    private final CodeInsightActionHandler myHandler;

    protected BaseGenerateAction(CodeInsightActionHandler handler) {
        myHandler = handler;
    }

    @NotNull
    @Override
    protected final CodeInsightActionHandler getHandler() {
        return myHandler;
    }

    @Nullable
    protected PsiClass getTargetClass(Editor editor, PsiFile file) {
        PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
        return element == null ? null : PsiTreeUtil.getParentOfType(element, PsiClass.class);
    }

    @Override
    protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        PsiClass targetClass = getTargetClass(editor, file);
        return targetClass != null && isValidForClass(targetClass);
    }

    protected boolean isValidForClass(PsiClass targetClass) {
        return !targetClass.isInterface();
    }
}
