/*
 * Adds the enum designer as an extra editor for files that pass isEnum, but only when premium
 * studio editors are available for the project.
 */
package com.telsaria.studio.intellij.ui.enumeration;

import com.telsaria.studio.backend.enumd.EnumParser;
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.editor.StudioEditorUtils;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;

public class EnumEditorProvider implements FileEditorProvider {

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        return StudioEditorUtils.isStudioPremiumEditorsAvailable(project) && isEnum(project, virtualFile);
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
        // The designer appears as an additional tab after the default text editor rather than
        // replacing it.
        return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
    }

    /**
     * The cheap checks run first. The file must pass isCubaProjectFile, have a language file type,
     * and have an EnumParser service registered for that language. Only after that is the PSI
     * read.
     */
    public static boolean isEnum(Project project, VirtualFile virtualFile) {
        if (!StudioEditorUtils.isCubaProjectFile(project, virtualFile)) return false;

        FileType fileType = virtualFile.getFileType();
        if (!(fileType instanceof LanguageFileType)) {
            return false;
        }
        Language language = ((LanguageFileType) fileType).getLanguage();
        EnumParser languageService = LanguageServiceManager.getInstance(project)
                .getService(language, EnumParser.class);
        if (languageService == null) {
            return false;
        }

        // PSI is read inside a read action. A project disposed by then yields false before any of
        // its services are used.
        return ReadAction.compute(() -> {
            if (project.isDisposed()) {
                return false;
            }

            PsiFile element = PsiManager.getInstance(project).findFile(virtualFile);
            if (!(element instanceof PsiClassOwner)) {
                return false;
            }

            PsiClassOwner javaFile = (PsiClassOwner) element;
            PsiClass[] classes = javaFile.getClasses();
            // Requires exactly one class, which is stricter than EnumDesigner, since the designer
            // reads only the first class. A file with two classes is rejected even when its first
            // class is an enum.
            return classes.length == 1 && MetadataUtil.isEnum(classes[0]);
        });
    }
}
