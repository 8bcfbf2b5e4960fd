// Stand-in for IntelliJ's com.intellij.openapi.editor.highlighter.HighlighterIterator (IDE platform,
// not in kotlin-compiler): walks a document's tokens; its callers read a token's start and end.
package com.intellij.openapi.editor.highlighter;

public interface HighlighterIterator {
    int getStart();

    int getEnd();

    boolean atEnd();
}
