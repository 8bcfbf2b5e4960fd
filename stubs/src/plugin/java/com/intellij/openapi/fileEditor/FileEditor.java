// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.FileEditor (not in kotlin-compiler): an editor of a file: a plain holder of the component the code builds, with its name, state and listeners.
package com.intellij.openapi.fileEditor;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

public interface FileEditor extends UserDataHolder, Disposable {
    JComponent getComponent();

    JComponent getPreferredFocusedComponent();

    String getName();

    void setState(FileEditorState state);

    boolean isModified();

    boolean isValid();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    default FileEditorState getState(FileEditorStateLevel level) {
        return FileEditorState.INSTANCE;
    }

    default void selectNotify() {
    }

    default void deselectNotify() {
    }

    default BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    default FileEditorLocation getCurrentLocation() {
        return null;
    }

    default StructureViewBuilder getStructureViewBuilder() {
        return null;
    }

    default VirtualFile getFile() {
        return null;
    }
}
