// Stand-in for IntelliJ's com.intellij.codeHighlighting.BackgroundEditorHighlighter (not in kotlin-compiler): a file editor's background highlighter; the callers only return it (none here).
package com.intellij.codeHighlighting;

public interface BackgroundEditorHighlighter {
}
