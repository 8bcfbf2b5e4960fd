// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.NavigatableFileEditor (not in kotlin-compiler): a file editor that can be moved to a navigation target.
package com.intellij.openapi.fileEditor;

import com.intellij.pom.Navigatable;

public interface NavigatableFileEditor extends FileEditor {
    boolean canNavigateTo(Navigatable navigatable);

    void navigateTo(Navigatable navigatable);
}
