// Stand-in for IntelliJ's com.intellij.openapi.editor.Caret (not in kotlin-compiler): a caret of an editor; the callers read its offset.
package com.intellij.openapi.editor;

public interface Caret {
    int getOffset();
}
