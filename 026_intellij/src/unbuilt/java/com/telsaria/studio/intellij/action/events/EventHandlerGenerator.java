/*
 * Contract for a per-language service that inserts event handler code into an editor. The static
 * getInstance asks LanguageServiceManager for the implementation matching a PSI element, and
 * isSupported is just a null check on that lookup. Two generate overloads take the target class
 * and subscriptions. One takes bound/showDialog flags, and the other takes an optional custom
 * method name with force/insertOnlyNotInline flags.
 */
package com.telsaria.studio.intellij.action.events;

import com.telsaria.studio.backend.multilanguage.CubaLanguageService;
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager;
import com.telsaria.studio.intellij.generator.ui.Subscription;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EventHandlerGenerator extends CubaLanguageService, CodeInsightActionHandler {
    @Nullable
    static EventHandlerGenerator getInstance(@NotNull PsiElement element) {
        return LanguageServiceManager.getService(element, EventHandlerGenerator.class);
    }

    static boolean isSupported(PsiElement element) {
        return getInstance(element) != null;
    }

    void generate(@NotNull Project project, @NotNull Editor editor, PsiClass clazz, List<Subscription> subscriptions,
                  boolean bound, boolean showDialog);

    void generate(@NotNull Project project, @NotNull Editor editor, PsiClass clazz, List<Subscription> subscriptions,
                  @Nullable String customMethodName, boolean force, boolean insertOnlyNotInline);
}
