/*
 * Tells the IDE which file gets the welcome editor. accept checks the file against the project's
 * WelcomeScreenFile, and createEditor then builds a new CubaWelcomeScreenEditor for it.
 */
package com.telsaria.studio.intellij.welcome;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class WelcomeScreenProvider implements FileEditorProvider, DumbAware {

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        return WelcomeScreenFile.getInstance(project).isProjectWelcomeScreen(file);
    }

    @Override
    public @NotNull FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        return new CubaWelcomeScreenEditor(project);
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        return "welcome-screen";
    }

    @Override
    public @NotNull FileEditorPolicy getPolicy() {
        // HIDE_DEFAULT_EDITOR keeps the platform's default editor from opening for the file, so
        // its empty text is never shown next to the welcome tab.
        return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
    }

}
