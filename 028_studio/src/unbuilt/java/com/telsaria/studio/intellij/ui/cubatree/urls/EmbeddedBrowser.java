/*
 * Editor tab that shows a WebBrowser panel loaded with the URL carried by an
 * EmbeddedBrowserUrlFile. loadUrl is called in the constructor, before the IDE asks for the
 * component. The editor keeps no state: it is never modified and always valid. It ignores state
 * restores, selection changes, listeners and user data, and when disposed it frees only the
 * browser panel.
 */
package com.telsaria.studio.intellij.ui.cubatree.urls;

import com.telsaria.studio.intellij.ui.browser.WebBrowser;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmbeddedBrowser implements FileEditor {
    /**
     * The panel is both the component shown in the tab and the only resource released in dispose.
     */
    private final WebBrowser mainPanel;

    public EmbeddedBrowser(Project project, EmbeddedBrowserUrlFile urlFile) {
        mainPanel = new WebBrowser(project);
        mainPanel.loadUrl(urlFile.getUrl());
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return mainPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        // No child component is named to take focus when the tab opens.
        return null;
    }

    @NotNull
    @Override
    public String getName() {
        return "Embedded browser";
    }

    @Override
    public void setState(@NotNull FileEditorState fileEditorState) {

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
    public void addPropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {

    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {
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
        mainPanel.dispose();
    }

    @Nullable
    @Override
    public <T> T getUserData(@NotNull Key<T> key) {
        // putUserData drops its values, so every key reads back as null.
        return null;
    }

    @Override
    public <T> void putUserData(@NotNull Key<T> key, @Nullable T t) {
    }
}
