/*
 * Shows a web page inside an editor tab by adapting a WebBrowser panel to the FileEditor
 * interface. The constructor builds the panel, hands it this editor, and loads the URL held by the
 * given EmbeddedBrowserUrlFile. Every later call reads that single panel, and dispose releases it.
 * The editor keeps no state of its own: it never reports changes, it is always valid, and
 * listeners and state restores are ignored.
 */
package com.telsaria.studio.intellij.ui.cubatree.urls;

import com.telsaria.studio.intellij.ui.browser.WebBrowser;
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

public class EmbeddedBrowser extends UserDataHolderBase implements FileEditor {

    private final WebBrowser mainPanel;

    public EmbeddedBrowser(Project project, EmbeddedBrowserUrlFile file) {
        // The panel must exist before loadUrl runs, and getComponent and dispose rely on this
        // final field being set here.
        mainPanel = new WebBrowser(project, this);
        mainPanel.loadUrl(file.getUrl());
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return mainPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        // Returning null leaves no inner component to receive focus when the tab is selected.
        return null;
    }

    @NotNull
    @Override
    public String getName() {
        return "Embedded browser";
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
        // Disposing the editor forwards to the panel, which is the only resource this class
        // creates.
        mainPanel.dispose();
    }
}
