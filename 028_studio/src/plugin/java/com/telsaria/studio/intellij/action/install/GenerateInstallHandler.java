/*
 * Declares the language-specific handler behind the "generate Install delegate" action. An
 * implementation is found per PSI element through LanguageSpecificActionsProvider, and an element
 * counts as supported only when one is found.
 */
package com.telsaria.studio.intellij.action.install;

import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificActionsProvider;
import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificBehavior;
import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface GenerateInstallHandler extends LanguageSpecificBehavior, CodeInsightActionHandler {
    static GenerateInstallHandler getInstance(PsiElement element) {
        // May return null; callers should check isSupported or test the result before use.
        return LanguageSpecificActionsProvider.getAction(element, GenerateInstallHandler.class);
    }

    static boolean isSupported(PsiElement element) {
        return getInstance(element) != null;
    }

    /**
     * Writes members for the chosen install points into pc. useProtectedModifiers selects
     * protected over private, and moveToLastMember selects where the caret goes before insertion.
     */
    void generate(@NotNull Project project, @NotNull Editor editor, PsiClass pc, List<InstallPoint> list,
                  boolean useProtectedModifiers, boolean moveToLastMember);
}
