// Stand-in for IntelliJ's com.intellij.openapi.editor.ScrollingModel (not in kotlin-compiler): scrolls an editor to its caret or a position.
package com.intellij.openapi.editor;

public interface ScrollingModel {
    void scrollToCaret(ScrollType scrollType);

    void scrollTo(LogicalPosition pos, ScrollType scrollType);
}
