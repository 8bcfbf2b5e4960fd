// Stand-in for IntelliJ's com.intellij.openapi.editor.ex.EditorGutterComponentEx (not in kotlin-compiler): an editor's gutter as a Swing component.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.EditorGutter;

import javax.swing.JComponent;

public abstract class EditorGutterComponentEx extends JComponent implements EditorGutter {
}
