/*
 * Registers the DDL tab for Java files that declare a JPA-style entity class and creates one
 * DdlEditor per opened file. accept decides eligibility; createEditor passes this provider into
 * DdlEditor, which uses it to build its inner SQL text editor. The tab is placed after the default
 * editor and has no saved state.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.PossiblyDumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class DdlEditorProvider extends PsiAwareTextEditorProvider implements PossiblyDumbAware {

    /**
     * Id для кастомной вкладки
     */
    private static final String ID = "cuba_entity_ddl";

    /**
     * Returns false during indexing, before the project model is parsed, when AppStudioUtils.b()
     * is false, and for read-only files. Otherwise it returns true as soon as any class in a Java
     * file passes MetadataUtil.isEntity.
     */
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        if (DumbService.isDumb(project) || !StudioProject.isCubaProjectParsed(project) || !AppStudioUtils.b()) {
            return false;
        }
        if (!file.isWritable()) return false;
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
        if (psiFile instanceof PsiJavaFile) {
            PsiClass[] classes = ((PsiJavaFile) psiFile).getClasses();
            for (PsiClass aClass : classes) {
                if (MetadataUtil.isEntity(aClass)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    @NotNull
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        // The provider itself becomes the TextEditorProvider for the DdlEditor's embedded SQL
        // view.
        return new DdlEditor(project, file, this);
    }

    @Override
    @NotNull
    public String getEditorTypeId() {
        return ID;
    }

    @NotNull
    public FileEditorPolicy getPolicy() {
        return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
    }

    @Override
    public void writeState(@NotNull FileEditorState state, @NotNull Project project, @NotNull Element element) {
    }

    /**
     * Not dumb-aware, so the platform keeps this tab out of the way while indexes are being built,
     * matching the dumb-mode check in accept.
     */
    public boolean isDumbAware() {
        return false;
    }
}
