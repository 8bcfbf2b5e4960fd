/*
 * Decides which files get the entity properties tab, creates an EntityPropertiesEditor for each,
 * and places that tab after the default text editor.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.DumbService;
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
        // Cheap checks run first, so PSI is only read, inside a read action, for a valid, writable
        // Java file while indexing is not running. A file qualifies only with exactly one
        // top-level class that MetadataUtil.isEntity accepts, so a file declaring two classes gets
        // no tab.
        return !DumbService.isDumb(project)
                && StudioProject.isCubaProjectParsed(project)
                && AppStudioUtils.b()
                && virtualFile.isValid() && virtualFile.isWritable()
                && virtualFile.getFileType() == StdFileTypes.JAVA
                && ReadAction.compute(() -> {
                    // The project may have been disposed by the time the read action runs;
                    // answering false avoids querying its PSI.
                    if (project.isDisposed()) {
                        return Boolean.FALSE;
                    }
                    PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
                    if (!(psiFile instanceof PsiClassOwner)) {
                        return Boolean.FALSE;
                    }
                    PsiClass[] classes = ((PsiClassOwner) psiFile).getClasses();
                    return classes.length == 1 && MetadataUtil.isEntity(classes[0]);
                });
    }

    @Override
    @NotNull
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        return new EntityPropertiesEditor(project, virtualFile);
    }

    @Override
    @NotNull
    public String getEditorTypeId() {
        return EditorType.ENTITY_PROPERTIES.getId();
    }

    @Override
    @NotNull
    public FileEditorPolicy getPolicy() {
        // Keeps the text editor as the first tab, so this editor appears as an extra tab after it.
        return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
    }
}
