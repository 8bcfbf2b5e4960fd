// Stand-in for IntelliJ's com.intellij.openapi.editor.Caret (IDE platform, not in kotlin-compiler): a caret of an editor, whose offset its callers read.
package com.intellij.openapi.editor;

public interface Caret {
    int getOffset();
}
