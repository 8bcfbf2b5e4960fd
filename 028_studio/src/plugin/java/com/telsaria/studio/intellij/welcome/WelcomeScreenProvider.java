/*
 * Tells the IDE's editor system to open the welcome screen file in a dedicated welcome editor
 * instead of a text editor. Acceptance relies on the singleton check in WelcomeScreenFile.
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
        return WelcomeScreenFile.isProjectWelcomeScreen(file);
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        // Builds a fresh editor on every call, so each opening gets its own welcome component for
        // that project.
        return new CubaWelcomeScreenEditor(project);
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        return "welcome-screen";
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // Hides the default editor for the file, so only this provider's editor is shown.
        return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
    }
}
