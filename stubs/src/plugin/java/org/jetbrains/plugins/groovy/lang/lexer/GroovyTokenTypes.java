// Part of the Groovy language written for the host (the Groovy plug-in's lexer is not in kotlin-compiler):
// the tokens of GroovyLexer. Line breaks are GroovyElementTypes.NL; other operators than those the parser
// tells apart are OPERATOR tokens, told apart by their text.
package org.jetbrains.plugins.groovy.lang.lexer;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.plugins.groovy.GroovyLanguage;
import org.jetbrains.plugins.groovy.lang.psi.GroovyElementTypes;

public interface GroovyTokenTypes {
    IElementType IDENTIFIER = new IElementType("identifier", GroovyLanguage.INSTANCE);
    IElementType KW_DEF = new IElementType("def", GroovyLanguage.INSTANCE);
    IElementType KW_NEW = new IElementType("new", GroovyLanguage.INSTANCE);
    IElementType KW_IF = new IElementType("if", GroovyLanguage.INSTANCE);
    IElementType KW_ELSE = new IElementType("else", GroovyLanguage.INSTANCE);
    IElementType KW_TRUE = new IElementType("true", GroovyLanguage.INSTANCE);
    IElementType KW_FALSE = new IElementType("false", GroovyLanguage.INSTANCE);
    IElementType KW_NULL = new IElementType("null", GroovyLanguage.INSTANCE);

    /** A single-quoted string, '...' or '''...'''. */
    IElementType STRING = new IElementType("string", GroovyLanguage.INSTANCE);
    /** A double-quoted string, "..." or """...""", with its ${...} and $name injections. */
    IElementType GSTRING = new IElementType("GString", GroovyLanguage.INSTANCE);
    IElementType NUMBER = new IElementType("number", GroovyLanguage.INSTANCE);

    IElementType LPAREN = new IElementType("(", GroovyLanguage.INSTANCE);
    IElementType RPAREN = new IElementType(")", GroovyLanguage.INSTANCE);
    IElementType LBRACE = new IElementType("{", GroovyLanguage.INSTANCE);
    IElementType RBRACE = new IElementType("}", GroovyLanguage.INSTANCE);
    IElementType LBRACK = new IElementType("[", GroovyLanguage.INSTANCE);
    IElementType RBRACK = new IElementType("]", GroovyLanguage.INSTANCE);
    IElementType COMMA = new IElementType(",", GroovyLanguage.INSTANCE);
    IElementType COLON = new IElementType(":", GroovyLanguage.INSTANCE);
    IElementType SEMI = new IElementType(";", GroovyLanguage.INSTANCE);
    /** '.', '?.' or '*.'. */
    IElementType DOT = new IElementType(".", GroovyLanguage.INSTANCE);
    IElementType ARROW = new IElementType("->", GroovyLanguage.INSTANCE);
    /** '=' and the compound assignments ('+=', '<<=', ...). */
    IElementType ASSIGN = new IElementType("=", GroovyLanguage.INSTANCE);
    IElementType QUESTION = new IElementType("?", GroovyLanguage.INSTANCE);
    IElementType ELVIS = new IElementType("?:", GroovyLanguage.INSTANCE);
    IElementType NOT = new IElementType("!", GroovyLanguage.INSTANCE);
    IElementType OPERATOR = new IElementType("operator", GroovyLanguage.INSTANCE);

    IElementType LINE_COMMENT = new IElementType("line comment", GroovyLanguage.INSTANCE);
    IElementType BLOCK_COMMENT = new IElementType("block comment", GroovyLanguage.INSTANCE);
    IElementType BAD_CHARACTER = TokenType.BAD_CHARACTER;

    /** Spaces and line breaks. */
    TokenSet WHITE_SPACES = TokenSet.create(TokenType.WHITE_SPACE, GroovyElementTypes.NL);
    TokenSet COMMENTS = TokenSet.create(LINE_COMMENT, BLOCK_COMMENT);
    TokenSet STRINGS = TokenSet.create(STRING, GSTRING);
}
