// Stand-in for IntelliJ's com.intellij.refactoring.rename.RenamePsiElementProcessor (not in kotlin-compiler): a plug-in's own handling of renaming an element: its dialog, extra renames, references and the rename itself.
package com.intellij.refactoring.rename;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;

import com.intellij.psi.search.SearchScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class RenamePsiElementProcessor {
    public static final ExtensionPointName<RenamePsiElementProcessor> EP_NAME =
            ExtensionPointName.create("com.intellij.renamePsiElementProcessor");

    public static final RenamePsiElementProcessor DEFAULT = new RenamePsiElementProcessor() {
        @Override
        public boolean canProcessElement(@NotNull PsiElement element) {
            return element instanceof PsiNamedElement;
        }
    };

    public abstract boolean canProcessElement(@NotNull PsiElement element);

    @NotNull
    public static RenamePsiElementProcessor forElement(@NotNull PsiElement element) {
        if (ApplicationManager.getApplication() != null
                && ApplicationManager.getApplication().getExtensionArea().hasExtensionPoint(EP_NAME.getName())) {
            for (RenamePsiElementProcessor processor : EP_NAME.getExtensionList()) {
                if (processor.canProcessElement(element)) {
                    return processor;
                }
            }
        }
        return DEFAULT;
    }

    @NotNull
    public RenameDialog createRenameDialog(@NotNull Project project, @NotNull PsiElement element,
                                           @Nullable PsiElement nameSuggestionContext, @Nullable Editor editor) {
        return new RenameDialog(project, element, nameSuggestionContext, editor);
    }

    public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName,
                                @NotNull Map<PsiElement, String> allRenames) {
    }

    /** The elements to rename with this one, within the rename's scope; by default as the three-argument form says. */
    public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName,
                                @NotNull Map<PsiElement, String> allRenames, @NotNull SearchScope scope) {
        prepareRenaming(element, newName, allRenames);
    }

    public void findCollisions(@NotNull PsiElement element, @NotNull String newName,
                               @NotNull Map<? extends PsiElement, String> allRenames, @NotNull List<UsageInfo> result) {
    }

    /** The references to the element; the core has no reference search, so none beyond the code's own. */
    @NotNull
    public Collection<PsiReference> findReferences(@NotNull PsiElement element) {
        // IntelliJ's default searches with ReferencesSearch instead, so here a rename updates only
        // the references that a plug-in's own processor returns.
        return new ArrayList<>();
    }

    public void renameElement(@NotNull PsiElement element, @NotNull String newName, @NotNull UsageInfo[] usages,
                              @Nullable RefactoringElementListener listener) throws IncorrectOperationException {
        for (UsageInfo usage : usages) {
            PsiReference reference = usage.getReference();
            if (reference != null) {
                reference.handleElementRename(newName);
            }
        }
        if (element instanceof PsiNamedElement) {
            PsiElement renamed = ((PsiNamedElement) element).setName(newName);
            if (listener != null) {
                listener.elementRenamed(renamed);
            }
        }
    }

    @Nullable
    public PsiElement substituteElementToRename(@NotNull PsiElement element, @Nullable Editor editor) {
        return element;
    }

    public void substituteElementToRename(@NotNull PsiElement element, @NotNull Editor editor,
                                          @NotNull Pass<PsiElement> renameCallback) {
        PsiElement psiElement = substituteElementToRename(element, editor);
        if (psiElement != null) {
            renameCallback.pass(psiElement);
        }
    }
}
