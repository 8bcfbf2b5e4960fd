// Stand-in for IntelliJ's com.intellij.openapi.editor.CaretModel (IDE platform, not in
// kotlin-compiler): the caret's offset and position, read and moved by its callers.
package com.intellij.openapi.editor;

public interface CaretModel {
    int getOffset();

    void moveToOffset(int offset);

    void moveToLogicalPosition(LogicalPosition pos);
}
