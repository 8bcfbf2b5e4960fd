/*
 * Decides which files get the DDL tab and creates a DdlEditor for each one. A file qualifies only
 * when indexing is not running, the project model is parsed, AppStudioUtils.b() returns true, the
 * file belongs to the project, and its PSI holds at least one entity class. The tab is placed
 * after the default editor, and no state is written for it.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.PossiblyDumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class DdlEditorProvider implements FileEditorProvider, PossiblyDumbAware {
    private static final String ID = "cuba_entity_ddl";

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        // The conditions short-circuit from left to right, so the PSI lookup happens only after
        // the project-level checks pass.
        if (!DumbService.isDumb(project) && StudioProject.isCubaProjectParsed(project) && AppStudioUtils.b()
                && CubaVfsUtil.isProjectFile(project, file)) {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
            if (psiFile instanceof PsiClassOwner) {
                // One entity class anywhere in the file is enough; a file whose PSI is not a class
                // owner never qualifies.
                for (PsiClass psiClass : ((PsiClassOwner) psiFile).getClasses()) {
                    if (MetadataUtil.isEntity(psiClass)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    @NotNull
    public FileEditor createEditor(@NotNull Project project,
                                   @NotNull VirtualFile file) {
        return new DdlEditor(project, file);
    }

    @Override
    @NotNull
    public String getEditorTypeId() {
        return ID;
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // The tab is added beside the standard editor instead of replacing it.
        return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
    }

    @Override
    public void writeState(@NotNull FileEditorState _state,
                           @NotNull Project project,
                           @NotNull Element element) {
    }

    @Override
    public boolean isDumbAware() {
        // Declares the provider unusable during indexing, consistent with the isDumb check in
        // accept.
        return false;
    }
}
