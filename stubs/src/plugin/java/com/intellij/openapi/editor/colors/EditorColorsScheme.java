// Stand-in for IntelliJ's com.intellij.openapi.editor.colors.EditorColorsScheme (not in kotlin-compiler): an editor colour scheme, which the callers hand to editors and highlighters.
package com.intellij.openapi.editor.colors;

public interface EditorColorsScheme {
}
