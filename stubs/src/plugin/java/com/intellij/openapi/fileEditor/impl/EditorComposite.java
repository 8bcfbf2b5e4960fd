// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.impl.EditorComposite (not in kotlin-compiler): the editors of one open file, and the one selected among them.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class EditorComposite {
    private final VirtualFile file;
    protected final List<FileEditor> editors = new ArrayList<>();
    private FileEditor selectedEditor;

    public EditorComposite(VirtualFile file) {
        this.file = file;
    }

    public VirtualFile getFile() {
        return file;
    }

    public FileEditor[] getEditors() {
        return editors.toArray(new FileEditor[0]);
    }

    public List<FileEditor> getAllEditors() {
        return new ArrayList<>(editors);
    }

    /** The selected editor: the one chosen last, else the first. */
    public FileEditor getSelectedEditor() {
        return selectedEditor != null ? selectedEditor : editors.isEmpty() ? null : editors.get(0);
    }

    void setSelectedEditor(FileEditor editor) {
        this.selectedEditor = editor;
    }
}
