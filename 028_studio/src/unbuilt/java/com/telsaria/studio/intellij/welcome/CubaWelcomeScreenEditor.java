/*
 * Adapts a WelcomeScreen component to the IDE's FileEditor contract so it can appear as an editor
 * tab. The editor has no document or saved state: it never reports changes, stays valid, keeps no
 * listeners and ignores selection and state updates. The same component serves both as the
 * displayed content and as the focus target.
 */
package com.telsaria.studio.intellij.welcome;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaWelcomeScreenEditor extends UserDataHolderBase implements FileEditor {

    private final WelcomeScreen welcomeScreen;

    public CubaWelcomeScreenEditor(Project project) {
        // Passes this editor to the component so the screen can refer back to the tab that hosts
        // it.
        welcomeScreen = new WelcomeScreen(project, this);
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return welcomeScreen;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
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
        // No document backs this editor, so there is never unsaved content.
        return false;
    }

    @Override
    public boolean isValid() {
        // Stays valid for its whole life because it does not depend on any file content.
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
        // Returns null for both the highlighter and the location, since there is no text to
        // highlight or position to report.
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
}
