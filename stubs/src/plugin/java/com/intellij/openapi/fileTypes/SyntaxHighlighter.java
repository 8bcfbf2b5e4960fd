// Stand-in for IntelliJ's com.intellij.openapi.fileTypes.SyntaxHighlighter (not in kotlin-compiler):
// the lexer of a highlighter and the colours of its tokens; only what the callers' highlighters use.
package com.intellij.openapi.fileTypes;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;

public interface SyntaxHighlighter {

    Lexer getHighlightingLexer();

    TextAttributesKey[] getTokenHighlights(IElementType tokenType);
}
