/*
 * Offers the theme-variables editor as an extra tab for SCSS files that belong to a project theme.
 * The platform asks accept whether a file qualifies, then calls createEditor to build the editor.
 * The editor's tab is placed after the default text editor, and getEditorTypeId ties it to
 * EditorType.THEME_VARIABLES.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.EditorType;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class ThemeVariablesEditorProvider implements FileEditorProvider, DumbAware {

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        // Declines while indexing is running, before the project model is parsed, or when
        // AppStudioUtils.b() returns false. Being DumbAware only lets the provider be asked during
        // indexing; this check still answers no then.
        if (DumbService.isDumb(project)
                || !StudioProject.isCubaProjectParsed(project)
                || !AppStudioUtils.b()) {
            return false;
        }

        return isThemeFile(project, virtualFile);
    }

    /**
     * A scss file of one of the project's themes, whatever the licence (the premium advertiser asks it).
     */
    public static boolean isThemeFile(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        if (!virtualFile.isValid()) {
            return false;
        }
        // getExtension gives null for a file without an extension, and equalsIgnoreCase(null) is
        // false, so such files are rejected. "SCSS" in any case passes.
        if (!"scss".equalsIgnoreCase(virtualFile.getExtension())) {
            return false;
        }

        ThemeManager themeManager = ThemeManager.getInstance(project);
        ThemeManager.ThemeInfo themeInfo = themeManager.getThemeInfo(virtualFile);

        // The extension alone is not enough: ThemeManager must also resolve theme info for the
        // file.
        return themeInfo != null;
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        // No UI is built here. The editor builds its table each time its tab is selected.
        return new ThemeVariablesEditor(project, virtualFile, EditorType.THEME_VARIABLES);
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        return EditorType.THEME_VARIABLES.getId();
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // Both editors stay available for the file, and the plain text editor keeps the first tab.
        return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
    }
}
