// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.TextEditor (not in kotlin-compiler): a file editor that holds a text editor.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;

public interface TextEditor extends NavigatableFileEditor {
    Editor getEditor();
}
