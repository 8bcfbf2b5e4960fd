// Stand-in for IntelliJ's com.intellij.openapi.editor.ex.EditorEx (not in kotlin-compiler): an editor with
// settings, as editor customizations receive it.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorSettings;

import org.jetbrains.annotations.NotNull;

public interface EditorEx extends Editor {
    @NotNull
    EditorSettings getSettings();
}
