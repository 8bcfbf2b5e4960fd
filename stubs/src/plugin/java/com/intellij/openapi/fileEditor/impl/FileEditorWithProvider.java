// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.impl.FileEditorWithProvider (not in kotlin-compiler): a file editor with the provider that created it.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorProvider;

public class FileEditorWithProvider {
    private final FileEditor fileEditor;
    private final FileEditorProvider provider;

    public FileEditorWithProvider(FileEditor fileEditor, FileEditorProvider provider) {
        this.fileEditor = fileEditor;
        this.provider = provider;
    }

    public FileEditor getFileEditor() {
        return fileEditor;
    }

    public FileEditorProvider getProvider() {
        return provider;
    }
}
