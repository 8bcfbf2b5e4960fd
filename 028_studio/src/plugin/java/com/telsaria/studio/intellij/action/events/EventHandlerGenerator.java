/*
 * Defines a generator that inserts event subscription handler methods into a class, usable as an
 * editor code-insight handler through invoke or called directly through generate. An
 * implementation is looked up for a given PSI element through LanguageSpecificActionsProvider, and
 * isSupported is just a null check on that lookup. The two generate overloads differ only by an
 * optional method name.
 */
package com.telsaria.studio.intellij.action.events;

import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificActionsProvider;
import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificBehavior;
import com.telsaria.studio.intellij.generator.ui.Subscription;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EventHandlerGenerator extends LanguageSpecificBehavior, CodeInsightActionHandler {

    @Nullable
    static EventHandlerGenerator getInstance(@NotNull PsiElement element) {
        // Returns null when the provider has no generator of this type for the element, which is
        // what isSupported tests.
        return LanguageSpecificActionsProvider.getAction(element, EventHandlerGenerator.class);
    }

    static boolean isSupported(PsiElement element) {
        return getInstance(element) != null;
    }

    /**
     * Interactive entry point: in the Java implementation it collects subscriptions from a wizard
     * and then calls generate.
     */
    void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file);

    /**
     * In the Java implementation this forwards to the other overload with a null method name, so
     * each subscription gets a derived default name.
     */
    void generate(@NotNull Project project,
                  @NotNull Editor editor,
                  PsiClass psiClass, List<Subscription> subscriptions,
                  boolean useProtectedModifiers,
                  boolean moveToLastMember);

    /**
     * A non-empty methodName is used for every subscription in the list; moveToLastMember chooses
     * whether the caret goes after the last member or to a computed position before insertion.
     */
    void generate(@NotNull Project project,
                  @NotNull Editor editor,
                  PsiClass psiClass, List<Subscription> subscriptions,
                  @Nullable String methodName,
                  boolean useProtectedModifiers,
                  boolean moveToLastMember);
}
