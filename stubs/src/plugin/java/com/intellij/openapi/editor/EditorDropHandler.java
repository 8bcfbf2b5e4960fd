// Stand-in for IntelliJ's com.intellij.openapi.editor.EditorDropHandler (not in kotlin-compiler): handles what is dropped on an editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.fileEditor.impl.EditorWindow;
import com.intellij.openapi.project.Project;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public interface EditorDropHandler {
    boolean canHandleDrop(DataFlavor[] transferFlavors);

    void handleDrop(Transferable t, Project project, EditorWindow editorWindow);
}
