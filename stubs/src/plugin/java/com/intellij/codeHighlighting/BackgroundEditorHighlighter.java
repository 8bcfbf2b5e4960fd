// Stand-in for IntelliJ's com.intellij.codeHighlighting.BackgroundEditorHighlighter (not in kotlin-compiler): what a file editor gives for background highlighting; the plug-in's editors give none.
package com.intellij.codeHighlighting;

public interface BackgroundEditorHighlighter {
}
