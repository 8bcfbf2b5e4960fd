// Stand-in for IntelliJ's com.intellij.lang.properties.editor.PropertiesValueHighlighter (Properties
// plug-in, not in kotlin-compiler): the highlighter of a property value's text; without the plug-in's
// lexer the whole value is one plain token.
package com.intellij.lang.properties.editor;

import com.intellij.lexer.EmptyLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.psi.tree.IElementType;

public class PropertiesValueHighlighter implements SyntaxHighlighter {

    @Override
    public Lexer getHighlightingLexer() {
        return new EmptyLexer();
    }

    @Override
    public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
        return new TextAttributesKey[0];
    }
}
