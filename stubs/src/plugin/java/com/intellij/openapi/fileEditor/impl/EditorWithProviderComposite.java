// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.impl.EditorWithProviderComposite (not in kotlin-compiler): the editors of one open file with the providers that created them.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class EditorWithProviderComposite extends EditorComposite {
    private final List<FileEditorProvider> providers = new ArrayList<>();

    public EditorWithProviderComposite(VirtualFile file) {
        super(file);
    }

    public FileEditorProvider[] getProviders() {
        return providers.toArray(new FileEditorProvider[0]);
    }

    public void addEditor(FileEditor editor, FileEditorProvider provider) {
        editors.add(editor);
        providers.add(provider);
    }

    /** The selected editor with its provider, or null when the file has no editor. */
    public FileEditorWithProvider getSelectedWithProvider() {
        FileEditor selected = getSelectedEditor();
        int index = editors.indexOf(selected);
        return index < 0 ? null : new FileEditorWithProvider(selected, providers.get(index));
    }
}
