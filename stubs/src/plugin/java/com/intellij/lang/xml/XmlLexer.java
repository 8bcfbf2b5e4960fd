// Part of the XML language written for the host (IntelliJ's XML lexer is not in kotlin-compiler): splits
// XML text into the tokens of XmlTokenType, every character in one token, whitespace as WHITE_SPACE.
package com.intellij.lang.xml;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTokenType;
import com.telsaria.studio.host.HostLexer;

public class XmlLexer extends HostLexer {
    private static final int CONTENT = 0;
    private static final int TAG = 1;
    private static final int VALUE_DOUBLE = 2;
    private static final int VALUE_SINGLE = 3;
    private static final int COMMENT = 4;
    private static final int CDATA = 5;
    private static final int PI_TARGET = 6;
    private static final int PI_CONTENT = 7;
    private static final int DOCTYPE = 8;

    @Override
    protected void lexToken() {
        switch (state) {
            case TAG:
                lexTag();
                break;
            case VALUE_DOUBLE:
            case VALUE_SINGLE:
                lexValue(state == VALUE_DOUBLE ? '"' : '\'');
                break;
            case COMMENT:
                lexUntil("-->", XmlTokenType.XML_COMMENT_CHARACTERS, XmlTokenType.XML_COMMENT_END);
                break;
            case CDATA:
                lexUntil("]]>", XmlTokenType.XML_DATA_CHARACTERS, XmlTokenType.XML_CDATA_END);
                break;
            case PI_TARGET:
                if (isNameStart(buffer.charAt(tokenStart))) {
                    tokenEnd = skipName(tokenStart);
                    token(XmlTokenType.XML_NAME, PI_CONTENT);
                } else {
                    nextState = PI_CONTENT;
                    locate();
                }
                break;
            case PI_CONTENT:
                if (Character.isWhitespace(buffer.charAt(tokenStart))) {
                    tokenEnd = skipWhitespace(tokenStart);
                    token(TokenType.WHITE_SPACE, PI_CONTENT);
                } else {
                    lexUntil("?>", XmlTokenType.XML_PI_CONTENT, XmlTokenType.XML_PI_END);
                }
                break;
            case DOCTYPE:
                lexDoctype();
                break;
            default:
                lexContent();
        }
    }

    private void token(IElementType type, int next) {
        tokenType = type;
        nextState = next;
    }

    private void lexContent() {
        char c = buffer.charAt(tokenStart);
        if (Character.isWhitespace(c)) {
            tokenEnd = skipWhitespace(tokenStart);
            token(TokenType.WHITE_SPACE, CONTENT);
        } else if (c == '<') {
            if (startsWith("<!--")) {
                tokenEnd = tokenStart + 4;
                token(XmlTokenType.XML_COMMENT_START, COMMENT);
            } else if (startsWith("<![CDATA[")) {
                tokenEnd = tokenStart + 9;
                token(XmlTokenType.XML_CDATA_START, CDATA);
            } else if (startsWith("<?")) {
                tokenEnd = tokenStart + 2;
                token(XmlTokenType.XML_PI_START, PI_TARGET);
            } else if (startsWith("<!")) {
                tokenEnd = tokenStart + 2;
                while (tokenEnd < endOffset && Character.isLetter(buffer.charAt(tokenEnd))) {
                    tokenEnd++;
                }
                token(XmlTokenType.XML_DOCTYPE_START, DOCTYPE);
            } else if (startsWith("</")) {
                tokenEnd = tokenStart + 2;
                token(XmlTokenType.XML_END_TAG_START, TAG);
            } else {
                tokenEnd = tokenStart + 1;
                token(XmlTokenType.XML_START_TAG_START, TAG);
            }
        } else if (c == '&' && lexReference()) {
            nextState = CONTENT;
        } else {
            tokenEnd = tokenStart + 1;
            while (tokenEnd < endOffset) {
                char next = buffer.charAt(tokenEnd);
                if (next == '<' || next == '&' || Character.isWhitespace(next)) {
                    break;
                }
                tokenEnd++;
            }
            token(XmlTokenType.XML_DATA_CHARACTERS, CONTENT);
        }
    }

    /** An entity or character reference at the token start; false when the '&amp;' starts none. */
    private boolean lexReference() {
        int i = tokenStart + 1;
        if (i < endOffset && buffer.charAt(i) == '#') {
            i++;
            boolean hex = i < endOffset && buffer.charAt(i) == 'x';
            if (hex) {
                i++;
            }
            int digits = i;
            while (i < endOffset && (hex ? Character.digit(buffer.charAt(i), 16) >= 0 : Character.isDigit(buffer.charAt(i)))) {
                i++;
            }
            if (i == digits || i >= endOffset || buffer.charAt(i) != ';') {
                return false;
            }
            tokenEnd = i + 1;
            tokenType = XmlTokenType.XML_CHAR_ENTITY_REF;
            return true;
        }
        if (i >= endOffset || !isNameStart(buffer.charAt(i))) {
            return false;
        }
        i = skipName(i);
        if (i >= endOffset || buffer.charAt(i) != ';') {
            return false;
        }
        tokenEnd = i + 1;
        tokenType = XmlTokenType.XML_ENTITY_REF_TOKEN;
        return true;
    }

    private void lexTag() {
        char c = buffer.charAt(tokenStart);
        if (Character.isWhitespace(c)) {
            tokenEnd = skipWhitespace(tokenStart);
            token(TokenType.WHITE_SPACE, TAG);
        } else if (isNameStart(c)) {
            tokenEnd = skipName(tokenStart);
            token(XmlTokenType.XML_NAME, TAG);
        } else if (c == '=') {
            tokenEnd = tokenStart + 1;
            token(XmlTokenType.XML_EQ, TAG);
        } else if (c == '"' || c == '\'') {
            tokenEnd = tokenStart + 1;
            token(XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER, c == '"' ? VALUE_DOUBLE : VALUE_SINGLE);
        } else if (startsWith("/>")) {
            tokenEnd = tokenStart + 2;
            token(XmlTokenType.XML_EMPTY_ELEMENT_END, CONTENT);
        } else if (c == '>') {
            tokenEnd = tokenStart + 1;
            token(XmlTokenType.XML_TAG_END, CONTENT);
        } else if (c == '<') {
            // an unclosed tag: the next one starts here
            nextState = CONTENT;
            tokenEnd = tokenStart;
            locate();
        } else {
            tokenEnd = tokenStart + 1;
            token(XmlTokenType.XML_BAD_CHARACTER, TAG);
        }
    }

    /**
     * An attribute value's text, up to its closing quote or a '<', becomes one
     * XML_ATTRIBUTE_VALUE_TOKEN in this stub, with any '&' reference inside it left in that token,
     * unlike IntelliJ's XML lexer, which gives a character or entity reference in a value tokens
     * of its own.
     */
    private void lexValue(char quote) {
        char c = buffer.charAt(tokenStart);
        if (c == quote) {
            tokenEnd = tokenStart + 1;
            token(XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER, TAG);
            return;
        }
        if (c == '<') {
            // an unclosed value: the tag goes on (or ends) here
            nextState = TAG;
            tokenEnd = tokenStart;
            locate();
            return;
        }
        tokenEnd = tokenStart + 1;
        while (tokenEnd < endOffset && buffer.charAt(tokenEnd) != quote && buffer.charAt(tokenEnd) != '<') {
            tokenEnd++;
        }
        token(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN, state);
    }

    /** The text up to the terminator as one token, then the terminator, after which content follows. */
    private void lexUntil(String terminator, IElementType text, IElementType end) {
        if (startsWith(terminator)) {
            tokenEnd = tokenStart + terminator.length();
            token(end, CONTENT);
            return;
        }
        int found = indexOf(terminator, tokenStart);
        tokenEnd = found < 0 ? endOffset : found;
        token(text, state);
    }

    /**
     * Everything after the doctype start, up to a '>' that stands outside square brackets, becomes
     * one XML_DOCTYPE_CONTENT token in this stub, unlike IntelliJ's XML lexer, which gives the
     * doctype's name and its PUBLIC and SYSTEM keywords tokens of their own.
     */
    private void lexDoctype() {
        if (buffer.charAt(tokenStart) == '>') {
            tokenEnd = tokenStart + 1;
            token(XmlTokenType.XML_DOCTYPE_END, CONTENT);
            return;
        }
        int depth = 0;
        tokenEnd = tokenStart;
        while (tokenEnd < endOffset) {
            char c = buffer.charAt(tokenEnd);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '>' && depth <= 0) {
                break;
            }
            tokenEnd++;
        }
        token(XmlTokenType.XML_DOCTYPE_CONTENT, DOCTYPE);
    }

    private boolean startsWith(String prefix) {
        if (tokenStart + prefix.length() > endOffset) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            if (buffer.charAt(tokenStart + i) != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private int indexOf(String text, int from) {
        for (int i = from; i + text.length() <= endOffset; i++) {
            boolean match = true;
            for (int j = 0; j < text.length() && match; j++) {
                match = buffer.charAt(i + j) == text.charAt(j);
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    private int skipWhitespace(int from) {
        int i = from;
        while (i < endOffset && Character.isWhitespace(buffer.charAt(i))) {
            i++;
        }
        return i;
    }

    private int skipName(int from) {
        int i = from;
        while (i < endOffset && isNameChar(buffer.charAt(i))) {
            i++;
        }
        return i;
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_' || c == ':' || c > 0x7f;
    }

    private static boolean isNameChar(char c) {
        return isNameStart(c) || Character.isDigit(c) || c == '-' || c == '.';
    }
}
