// Stand-in for IntelliJ's com.intellij.openapi.editor.Editor (IDE platform, not in kotlin-compiler):
// a text editor: its document, caret, selection, scrolling, settings and Swing component, which its callers read.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public interface Editor extends UserDataHolder {
    @NotNull
    Document getDocument();

    @NotNull
    CaretModel getCaretModel();

    SelectionModel getSelectionModel();

    ScrollingModel getScrollingModel();

    EditorSettings getSettings();

    Project getProject();

    /** The whole editor, to put in a panel. */
    JComponent getComponent();

    EditorGutter getGutter();

    /** The text area, to focus. */
    JComponent getContentComponent();
}
