// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.impl.EditorComposite (not in kotlin-compiler): the editors of one open file.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class EditorComposite {
    private final VirtualFile file;
    protected final List<FileEditor> editors = new ArrayList<>();

    public EditorComposite(VirtualFile file) {
        this.file = file;
    }

    public VirtualFile getFile() {
        return file;
    }

    public FileEditor[] getEditors() {
        return editors.toArray(new FileEditor[0]);
    }
}
