// Stand-in for IntelliJ's com.intellij.openapi.editor.ScrollType (not in kotlin-compiler): how an editor scrolls to a position.
package com.intellij.openapi.editor;

public enum ScrollType {
    CENTER,
    MAKE_VISIBLE
}
