/*
 * Holds helpers shared by the rename processors: an entity check on an element's file and a
 * factory for the rename dialog. The entity check looks only at the first class the file declares.
 */
package com.telsaria.studio.intellij.refactoring;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenameDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenameUtils {

    public static boolean canProcessEntityRename(@NotNull PsiElement element) {
        // Elements in files that cannot hold classes are rejected at once.
        if (!(element.getContainingFile() instanceof PsiClassOwner)) {
            return false;
        }

        PsiClass[] classes = ((PsiClassOwner) element.getContainingFile()).getClasses();
        // A file that declares no classes is rejected instead of indexing an empty array.
        if (classes.length == 0) {
            return false;
        }

        // Only the first declared class decides the result; any further classes in the file are
        // ignored.
        return MetadataUtil.isEntity(classes[0]);
    }

    @NotNull
    public static RenameDialog createRenameDialog(@NotNull Project project, @NotNull PsiElement element, @Nullable PsiElement nameSuggestionContext, @Nullable Editor editor) {
        // Every processor that calls this method gets the same dialog type.
        return new RenameDialogWithVaadinCommit(project, element, nameSuggestionContext, editor);
    }

}
