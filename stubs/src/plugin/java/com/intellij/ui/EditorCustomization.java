// Stand-in for IntelliJ's com.intellij.ui.EditorCustomization (not in kotlin-compiler): the code's change
// to the editor of an EditorTextField, applied when the field creates its editor.
package com.intellij.ui;

import com.intellij.openapi.editor.ex.EditorEx;

import org.jetbrains.annotations.NotNull;

public interface EditorCustomization {
    void customize(@NotNull EditorEx editor);
}
