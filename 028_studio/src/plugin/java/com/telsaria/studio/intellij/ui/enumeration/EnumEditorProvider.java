/*
 * Decides which files open in the enum designer and creates an EnumDesigner for them. accept adds
 * project-level checks (indexing finished, project parsed, AppStudioUtils.b()) on top of isEnum's
 * file-level checks.
 */
package com.telsaria.studio.intellij.ui.enumeration;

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

public class EnumEditorProvider implements FileEditorProvider {

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        // PSI resolution is limited while indexing runs, so no designer is offered in dumb mode.
        if (DumbService.isDumb(project) || !StudioProject.isCubaProjectParsed(project) || !AppStudioUtils.b())
            return false;

        return isEnum(project, file);
    }

    /**
     * A Java file of one enum, whatever the licence (the premium advertiser asks it).
     */
    public static boolean isEnum(@NotNull Project project, @NotNull VirtualFile file) {
        // The cheap checks come first: invalid, read-only and non-Java files are rejected before
        // any PSI is read.
        if (!file.isValid() || !file.isWritable())
            return false;

        if (file.getFileType() != StdFileTypes.JAVA)
            return false;

        // PSI access needs a read lock. ReadAction.compute takes it so callers need not, and the
        // disposed check covers a project closed in the meantime.
        return ReadAction.compute(() -> {
            if (project.isDisposed())
                return false;

            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
            if (!(psiFile instanceof PsiClassOwner))
                return false;

            PsiClass[] classes = ((PsiClassOwner) psiFile).getClasses();
            // Exactly one top-level class is required, so a file with two classes is rejected even
            // if the first is an enum.
            return classes.length == 1 && MetadataUtil.isEnum(classes[0]);
        });
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        return new EnumDesigner(project, virtualFile);
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        return EditorType.ENUM_DESIGNER.getId();
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // The designer opens as an extra tab after the normal Java editor rather than replacing
        // it.
        return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
    }
}
