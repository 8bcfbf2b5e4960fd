// Stand-in for IntelliJ's com.intellij.openapi.editor.Editor (IDE platform, not in kotlin-compiler):
// only the document and the caret that its callers read.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public interface Editor {
    @NotNull
    Document getDocument();

    @NotNull
    CaretModel getCaretModel();
}
