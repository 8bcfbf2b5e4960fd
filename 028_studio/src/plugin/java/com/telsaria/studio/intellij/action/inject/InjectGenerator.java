/*
 * Language-specific contract for generating injected controller fields, resolved per PSI element
 * through LanguageSpecificActionsProvider.
 */
package com.telsaria.studio.intellij.action.inject;

import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificActionsProvider;
import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificBehavior;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InjectGenerator extends LanguageSpecificBehavior {

    /**
     * Returns null when no implementation matches the element, which isSupported turns into a
     * boolean.
     */
    static InjectGenerator getInstance(PsiElement element) {
        return LanguageSpecificActionsProvider.getAction(element, InjectGenerator.class);
    }

    static boolean isSupported(PsiElement element) {
        return getInstance(element) != null;
    }

    void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file);

    /**
     * Generates a member for each given InjectableObject in aClass; the descriptor helper passes a
     * null editor.
     */
    void doGenerate(Project project, @Nullable Editor editor, PsiClass aClass, List<InjectableObject> selectedMemberInfos, boolean copyJavadoc, boolean toImplement);

}
