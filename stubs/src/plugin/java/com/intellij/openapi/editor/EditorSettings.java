// Stand-in for IntelliJ's com.intellij.openapi.editor.EditorSettings (not in kotlin-compiler): the editor
// settings its callers change (extra lines below the text).
package com.intellij.openapi.editor;

public interface EditorSettings {
    void setAdditionalLinesCount(int additionalLinesCount);
}
