// Stand-in for IntelliJ's com.intellij.openapi.editor.EditorGutter (not in kotlin-compiler): an editor's gutter, which the callers cast to its component.
package com.intellij.openapi.editor;

public interface EditorGutter {
}
