// Part of the Groovy language written for the host (the Groovy plug-in's lexer is not in kotlin-compiler):
// splits a build script into the tokens of GroovyTokenTypes, every character in one token: spaces as
// WHITE_SPACE, line breaks as GroovyElementTypes.NL, a string with its quotes (a GString with its
// injections) as one token.
package org.jetbrains.plugins.groovy.lang.lexer;

import com.intellij.psi.TokenType;
import com.telsaria.studio.host.HostLexer;

import org.jetbrains.plugins.groovy.lang.psi.GroovyElementTypes;

import java.util.Map;

public class GroovyLexer extends HostLexer {
    private static final Map<String, com.intellij.psi.tree.IElementType> KEYWORDS = Map.of(
            "def", GroovyTokenTypes.KW_DEF, "new", GroovyTokenTypes.KW_NEW, "if", GroovyTokenTypes.KW_IF,
            "else", GroovyTokenTypes.KW_ELSE, "true", GroovyTokenTypes.KW_TRUE, "false", GroovyTokenTypes.KW_FALSE,
            "null", GroovyTokenTypes.KW_NULL);

    /** Operators, longest first, so that the longest one at a position is taken. */
    private static final String[] OPERATORS = {">>>=", "<=>", "==~", ">>>", "<<=", ">>=", "**=", "..<",
            "==", "!=", "<=", ">=", "&&", "||", "<<", ">>", "=~", "**", "++", "--", "..", "+=", "-=", "*=", "/=",
            "%=", "&=", "|=", "^=", "+", "-", "*", "/", "%", "<", ">", "&", "|", "^", "~"};

    @Override
    protected void lexToken() {
        char c = buffer.charAt(tokenStart);
        tokenEnd = tokenStart + 1;
        if (c == '\n' || c == '\r') {
            while (tokenEnd < endOffset && (buffer.charAt(tokenEnd) == '\n' || buffer.charAt(tokenEnd) == '\r')) {
                tokenEnd++;
            }
            tokenType = GroovyElementTypes.NL;
        } else if (c == ' ' || c == '\t' || c == '\f') {
            while (tokenEnd < endOffset && " \t\f".indexOf(buffer.charAt(tokenEnd)) >= 0) {
                tokenEnd++;
            }
            tokenType = TokenType.WHITE_SPACE;
        } else if (c == '/' && next(1) == '/') {
            while (tokenEnd < endOffset && buffer.charAt(tokenEnd) != '\n' && buffer.charAt(tokenEnd) != '\r') {
                tokenEnd++;
            }
            tokenType = GroovyTokenTypes.LINE_COMMENT;
        } else if (c == '/' && next(1) == '*') {
            int end = indexOf("*/", tokenStart + 2);
            tokenEnd = end < 0 ? endOffset : end + 2;
            tokenType = GroovyTokenTypes.BLOCK_COMMENT;
        } else if (Character.isJavaIdentifierStart(c)) {
            while (tokenEnd < endOffset && Character.isJavaIdentifierPart(buffer.charAt(tokenEnd))) {
                tokenEnd++;
            }
            tokenType = KEYWORDS.getOrDefault(buffer.subSequence(tokenStart, tokenEnd).toString(), GroovyTokenTypes.IDENTIFIER);
        } else if (Character.isDigit(c)) {
            lexNumber();
        } else if (c == '\'' || c == '"') {
            tokenEnd = skipString(tokenStart);
            tokenType = c == '\'' ? GroovyTokenTypes.STRING : GroovyTokenTypes.GSTRING;
        } else {
            lexPunctuation(c);
        }
        nextState = 0;
    }

    private void lexPunctuation(char c) {
        switch (c) {
            case '(': tokenType = GroovyTokenTypes.LPAREN; return;
            case ')': tokenType = GroovyTokenTypes.RPAREN; return;
            case '{': tokenType = GroovyTokenTypes.LBRACE; return;
            case '}': tokenType = GroovyTokenTypes.RBRACE; return;
            case '[': tokenType = GroovyTokenTypes.LBRACK; return;
            case ']': tokenType = GroovyTokenTypes.RBRACK; return;
            case ',': tokenType = GroovyTokenTypes.COMMA; return;
            case ';': tokenType = GroovyTokenTypes.SEMI; return;
            case ':': tokenType = GroovyTokenTypes.COLON; return;
            default:
        }
        if (c == '.' && next(1) != '.' || (c == '?' || c == '*') && next(1) == '.') {
            tokenEnd = c == '.' ? tokenStart + 1 : tokenStart + 2;
            tokenType = GroovyTokenTypes.DOT;
        } else if (c == '?') {
            tokenEnd = next(1) == ':' ? tokenStart + 2 : tokenStart + 1;
            tokenType = next(1) == ':' ? GroovyTokenTypes.ELVIS : GroovyTokenTypes.QUESTION;
        } else if (c == '-' && next(1) == '>') {
            tokenEnd = tokenStart + 2;
            tokenType = GroovyTokenTypes.ARROW;
        } else if (c == '!' && next(1) != '=') {
            tokenType = GroovyTokenTypes.NOT;
        } else if (c == '=' && next(1) != '=' && next(1) != '~') {
            tokenType = GroovyTokenTypes.ASSIGN;
        } else {
            for (String operator : OPERATORS) {
                if (startsWith(operator)) {
                    tokenEnd = tokenStart + operator.length();
                    tokenType = operator.endsWith("=") && !operator.equals("==") && !operator.equals("!=")
                            && !operator.equals("<=") && !operator.equals(">=") ? GroovyTokenTypes.ASSIGN : GroovyTokenTypes.OPERATOR;
                    return;
                }
            }
            tokenType = GroovyTokenTypes.BAD_CHARACTER;
        }
    }

    /** Digits with an optional fraction, exponent and type suffix (or a hexadecimal number). */
    private void lexNumber() {
        if (buffer.charAt(tokenStart) == '0' && (next(1) == 'x' || next(1) == 'X')) {
            tokenEnd = tokenStart + 2;
            while (tokenEnd < endOffset && Character.digit(buffer.charAt(tokenEnd), 16) >= 0) {
                tokenEnd++;
            }
        } else {
            skipDigits();
            if (tokenEnd + 1 < endOffset && buffer.charAt(tokenEnd) == '.' && Character.isDigit(buffer.charAt(tokenEnd + 1))) {
                tokenEnd++;
                skipDigits();
            }
            if (tokenEnd < endOffset && (buffer.charAt(tokenEnd) == 'e' || buffer.charAt(tokenEnd) == 'E')) {
                int exponent = tokenEnd + 1;
                if (exponent < endOffset && (buffer.charAt(exponent) == '+' || buffer.charAt(exponent) == '-')) {
                    exponent++;
                }
                if (exponent < endOffset && Character.isDigit(buffer.charAt(exponent))) {
                    tokenEnd = exponent;
                    skipDigits();
                }
            }
        }
        if (tokenEnd < endOffset && "lLgGiIdDfF".indexOf(buffer.charAt(tokenEnd)) >= 0) {
            tokenEnd++;
        }
        tokenType = GroovyTokenTypes.NUMBER;
    }

    private void skipDigits() {
        while (tokenEnd < endOffset && (Character.isDigit(buffer.charAt(tokenEnd)) || buffer.charAt(tokenEnd) == '_')) {
            tokenEnd++;
        }
    }

    /**
     * The end of the string that starts at the position: after its closing quote(s), else at the end of
     * the line (of the text, for a triple-quoted one). In a double-quoted string, a ${...} injection may
     * hold braces and strings of its own.
     */
    private int skipString(int start) {
        char quote = buffer.charAt(start);
        boolean triple = start + 2 < endOffset && buffer.charAt(start + 1) == quote && buffer.charAt(start + 2) == quote;
        int i = start + (triple ? 3 : 1);
        while (i < endOffset) {
            char c = buffer.charAt(i);
            if (c == '\\' && i + 1 < endOffset) {
                i += 2;
            } else if (triple ? startsWith(i, "" + quote + quote + quote) : c == quote) {
                return i + (triple ? 3 : 1);
            } else if (!triple && (c == '\n' || c == '\r')) {
                return i;
            } else if (quote == '"' && c == '$' && i + 1 < endOffset && buffer.charAt(i + 1) == '{') {
                i = skipInjection(i + 2);
            } else {
                i++;
            }
        }
        return endOffset;
    }

    /** The end of a ${...} injection whose content starts at the position (after its closing brace). */
    private int skipInjection(int from) {
        int depth = 1;
        int i = from;
        while (i < endOffset) {
            char c = buffer.charAt(i);
            if (c == '\'' || c == '"') {
                i = skipString(i);
                continue;
            }
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i + 1;
            } else if (c == '\n' || c == '\r') {
                return i;
            }
            i++;
        }
        return endOffset;
    }

    private char next(int offset) {
        int i = tokenStart + offset;
        return i < endOffset ? buffer.charAt(i) : 0;
    }

    private boolean startsWith(String text) {
        return startsWith(tokenStart, text);
    }

    private boolean startsWith(int from, String text) {
        if (from + text.length() > endOffset) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (buffer.charAt(from + i) != text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private int indexOf(String text, int from) {
        for (int i = from; i + text.length() <= endOffset; i++) {
            if (startsWith(i, text)) {
                return i;
            }
        }
        return -1;
    }
}
