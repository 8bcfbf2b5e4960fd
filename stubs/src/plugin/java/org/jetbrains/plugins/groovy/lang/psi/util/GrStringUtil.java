// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.util.GrStringUtil (not in
// kotlin-compiler): turns a value into the text of a single-quoted Groovy string literal and back.
package org.jetbrains.plugins.groovy.lang.psi.util;

import org.jetbrains.annotations.NotNull;

public class GrStringUtil {

    private static final String[] QUOTES = {"'''", "\"\"\"", "'", "\""};

    /** The literal text of value: single-quoted, with backslashes, quotes and line breaks escaped. */
    @NotNull
    public static String getLiteralTextByValue(@NotNull String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2).append('\'');
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }

    /** The text without its surrounding quotes (''', """, ' or "), when it has matching ones. */
    @NotNull
    public static String removeQuotes(@NotNull String text) {
        for (String quote : QUOTES) {
            if (text.length() >= 2 * quote.length() && text.startsWith(quote) && text.endsWith(quote)) {
                return text.substring(quote.length(), text.length() - quote.length());
            }
        }
        return text;
    }

    /** The text with the escapes of getLiteralTextByValue (and \" and \$) replaced by their characters. */
    @NotNull
    public static String unescapeString(@NotNull String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 == text.length()) {
                sb.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                default: sb.append(next);
            }
        }
        return sb.toString();
    }
}
