// Stand-in for IntelliJ's com.intellij.openapi.editor.ex.util.LexerEditorHighlighter (not in kotlin-compiler): an editor highlighter that runs the syntax highlighter's lexer over the editor's text.
package com.intellij.openapi.editor.ex.util;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;

public class LexerEditorHighlighter implements EditorHighlighter {
    private final SyntaxHighlighter highlighter;
    private final EditorColorsScheme scheme;
    private CharSequence text = "";

    public LexerEditorHighlighter(SyntaxHighlighter highlighter, EditorColorsScheme scheme) {
        this.highlighter = highlighter;
        this.scheme = scheme;
    }

    /** The text to highlight; the editor sets it from its document. */
    public void setText(CharSequence text) {
        this.text = text;
    }

    /** The tokens from the one that holds the offset to the end of the text. */
    @Override
    public HighlighterIterator createIterator(int startOffset) {
        Lexer lexer = highlighter.getHighlightingLexer();
        lexer.start(text);
        while (lexer.getTokenType() != null && lexer.getTokenEnd() <= startOffset) {
            lexer.advance();
        }
        return new HighlighterIterator() {
            @Override
            public int getStart() {
                return lexer.getTokenStart();
            }

            @Override
            public int getEnd() {
                return lexer.getTokenEnd();
            }

            @Override
            public boolean atEnd() {
                return lexer.getTokenType() == null;
            }
        };
    }
}
