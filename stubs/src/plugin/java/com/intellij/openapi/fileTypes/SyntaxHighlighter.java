// Stand-in for IntelliJ's com.intellij.openapi.fileTypes.SyntaxHighlighter (not in kotlin-compiler): a language's highlighter; an editor highlighter runs its lexer.
package com.intellij.openapi.fileTypes;

import com.intellij.lexer.Lexer;

public interface SyntaxHighlighter {
    Lexer getHighlightingLexer();
}
