// Stand-in for IntelliJ's com.intellij.openapi.editor.CaretModel (IDE platform, not in
// kotlin-compiler): only the caret's offset, read and moved by its callers.
package com.intellij.openapi.editor;

public interface CaretModel {
    int getOffset();

    void moveToOffset(int offset);
}
