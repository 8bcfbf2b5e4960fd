/*
 * Offers the entity properties editor as an extra tab, placed after the default editor, when
 * premium studio editors are available. It accepts only files that hold exactly one entity class
 * with a writer. The static isEntity check can also be used on its own. createEditor builds a new
 * EntityPropertiesEditor for each accepted file.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.EntityWriter;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.editor.StudioEditorUtils;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;

public class EntityPropertiesEditorProvider implements FileEditorProvider {

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        return StudioEditorUtils.isStudioPremiumEditorsAvailable(project)
                && EntityPropertiesEditorProvider.isEntity(project, virtualFile);
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        return new EntityPropertiesEditor(project, virtualFile);
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        return EditorType.ENTITY_PROPERTIES.getId();
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
    }

    /**
     * The project-file test runs first, outside the read action. The PSI checks then run under a
     * read lock and return false for a disposed project, a file that owns no classes, zero or
     * several classes, a non-entity class, or no entity writer.
     */
    public static boolean isEntity(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        if (!StudioEditorUtils.isCubaProjectFile(project, virtualFile)) {
            return false;
        }

        Boolean result = ReadAction.compute(() -> {
            if (project.isDisposed()) {
                return false;
            }
            PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
            if (!(psiFile instanceof PsiClassOwner)) {
                return false;
            }
            PsiClass[] classes = ((PsiClassOwner) psiFile).getClasses();
            // A file with two top-level classes is rejected even when the first one is an entity.
            return classes.length == 1
                    && MetadataUtil.isEntity(classes[0])
                    && EntityWriter.getInstance(psiFile) != null;
        });

        return result;
    }
}
