/*
 * Offers the theme variables editor as an extra tab, placed after the default editor, for SCSS
 * theme files when premium editors are available. accept asks isThemeFile, which requires a
 * project file with an "scss" extension (any case) for which ThemeManager finds theme info. Each
 * createEditor returns a new editor whose content is built when it is first selected.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.intellij.editor.StudioEditorUtils;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class ThemeVariablesEditorProvider implements FileEditorProvider, DumbAware {

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        // Premium availability is checked first, so the theme lookup runs only when it passes.
        return StudioEditorUtils.isStudioPremiumEditorsAvailable(project)
                && isThemeFile(project, virtualFile);
    }

    @Override
    public @NotNull FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        return new ThemeVariablesEditor(project, file, EditorType.THEME_VARIABLES);
    }

    @Override
    public @NotNull String getEditorTypeId() {
        //noinspection ConstantConditions
        return EditorType.THEME_VARIABLES.getId();
    }

    @Override
    public @NotNull FileEditorPolicy getPolicy() {
        //noinspection ConstantConditions
        return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
    }

    public static boolean isThemeFile(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        // The extension test runs before the theme lookup, so only SCSS files reach
        // ThemeManager.getThemeInfo.
        return StudioEditorUtils.isCubaProjectFile(project, virtualFile)
                && "scss".equalsIgnoreCase(virtualFile.getExtension())
                && ThemeManager.getInstance(project).getThemeInfo(virtualFile) != null;
    }
}
