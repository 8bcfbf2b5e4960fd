// Stand-in for IntelliJ's com.intellij.openapi.editor.SelectionModel (not in kotlin-compiler): an editor's text selection.
package com.intellij.openapi.editor;

public interface SelectionModel {
    boolean hasSelection();
}
