// Stands in for IntelliJ's com.intellij.lang.properties.parsing.PropertiesLexer (Properties plug-in, not in
// kotlin-compiler): splits a .properties text into keys, separators, values, comments and whitespace,
// line by line as java.util.Properties reads it ('#' and '!' comments, "key=value", "key: value" and
// "key value", a backslash escaping the next character and continuing a value on the next line).
package com.intellij.lang.properties.parsing;

import com.intellij.psi.TokenType;
import com.telsaria.studio.host.HostLexer;

public class PropertiesLexer extends HostLexer {
    private static final int LINE_START = 0;
    private static final int AFTER_KEY = 1;
    private static final int AFTER_SEPARATOR = 2;

    private static boolean isEol(char c) {
        return c == '\n' || c == '\r';
    }

    private static boolean isBlank(char c) {
        return c == ' ' || c == '\t' || c == '\f';
    }

    @Override
    protected void lexToken() {
        int i = tokenStart;
        char c = buffer.charAt(i);
        if (isEol(c) || (state == LINE_START && isBlank(c))) {
            while (i < endOffset && (isEol(buffer.charAt(i)) || isBlank(buffer.charAt(i)))) {
                i++;
            }
            tokenType = TokenType.WHITE_SPACE;
            nextState = LINE_START;
        } else if (isBlank(c)) {
            while (i < endOffset && isBlank(buffer.charAt(i))) {
                i++;
            }
            tokenType = TokenType.WHITE_SPACE;
        } else if (state == LINE_START && (c == '#' || c == '!')) {
            while (i < endOffset && !isEol(buffer.charAt(i))) {
                i++;
            }
            tokenType = PropertiesTokenTypes.END_OF_LINE_COMMENT;
        } else if (state == LINE_START) {
            while (i < endOffset) {
                char k = buffer.charAt(i);
                if (k == '\\') {
                    i += 2;
                } else if (k == '=' || k == ':' || isBlank(k) || isEol(k)) {
                    break;
                } else {
                    i++;
                }
            }
            tokenType = PropertiesTokenTypes.KEY_CHARACTERS;
            nextState = AFTER_KEY;
        } else if (state == AFTER_KEY && (c == '=' || c == ':')) {
            i++;
            tokenType = PropertiesTokenTypes.KEY_VALUE_SEPARATOR;
            nextState = AFTER_SEPARATOR;
        } else {
            while (i < endOffset && !isEol(buffer.charAt(i))) {
                if (buffer.charAt(i) == '\\' && i + 1 < endOffset) {
                    // an escaped line break continues the value on the next line
                    i += buffer.charAt(i + 1) == '\r' && i + 2 < endOffset && buffer.charAt(i + 2) == '\n' ? 3 : 2;
                } else {
                    i++;
                }
            }
            tokenType = PropertiesTokenTypes.VALUE_CHARACTERS;
            nextState = LINE_START;
        }
        tokenEnd = Math.min(i, endOffset);
    }
}
