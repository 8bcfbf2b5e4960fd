/*
 * Shows a WelcomeScreen component, built from the project and this editor, as an IDE file editor
 * tab. Nearly all of the FileEditor contract gets fixed answers: the editor is never modified and
 * always valid, and it has no highlighter or location. It ignores state, selection notifications
 * and property listeners, so any behaviour lives in the panel itself. WelcomeScreenProvider
 * creates a new instance for each editor the IDE asks it for.
 */
package com.telsaria.studio.intellij.welcome;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaWelcomeScreenEditor extends UserDataHolderBase implements FileEditor {

    private final WelcomeScreen welcomeScreen;
    private final Project project;

    public CubaWelcomeScreenEditor(Project project) {
        // The panel is built in the constructor and receives this editor, so it exists before
        // getComponent is first called.
        this.welcomeScreen = new WelcomeScreen(project,this);
        this.project = project;
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return welcomeScreen;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        // The preferred focus is the same panel as the content, so focus goes straight to the
        // welcome screen rather than to a child component.
        return welcomeScreen;
    }

    @NotNull
    @Override
    public String getName() {
        return "WelcomeScreen";
    }

    @Override
    public void setState(@NotNull FileEditorState state) {

    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void selectNotify() {

    }

    @Override
    public void deselectNotify() {

    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {

    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {

    }

    @Nullable
    @Override
    public BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    @Nullable
    @Override
    public FileEditorLocation getCurrentLocation() {
        return null;
    }

    @Override
    public void dispose() {

    }

    @Nullable
    @Override
    public VirtualFile getFile() {
        return WelcomeScreenFile.getInstance();
    }
}
