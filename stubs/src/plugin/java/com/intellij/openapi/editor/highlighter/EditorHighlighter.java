// Stand-in for IntelliJ's com.intellij.openapi.editor.highlighter.EditorHighlighter (IDE platform,
// not in kotlin-compiler): only createIterator, the token iterator from an offset.
package com.intellij.openapi.editor.highlighter;

import org.jetbrains.annotations.NotNull;

public interface EditorHighlighter {
    @NotNull
    HighlighterIterator createIterator(int startOffset);
}
