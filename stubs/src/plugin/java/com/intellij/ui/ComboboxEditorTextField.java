// Stand-in for IntelliJ's com.intellij.ui.ComboboxEditorTextField (not in kotlin-compiler): the one-line
// EditorTextField that an EditorComboBox edits its text in.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class ComboboxEditorTextField extends EditorTextField {
    public ComboboxEditorTextField(@NotNull Document document, Project project, FileType fileType, boolean isViewer) {
        super(document, project, fileType, isViewer, true);
    }
}
