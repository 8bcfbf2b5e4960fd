package com.telsaria.studio.ui.common.autocomplete.impl;

/**
 * Text helpers of the completion: finding the word being typed.
 */
public class HintProvider {

    /**
     * The word that ends at lastWordEnd (inclusive): the characters before it back to the first
     * whitespace. For "select e.na" and the index of its last character this gives "e.na". An
     * index outside the text gives "".
     */
    public static String getLastWord(String text, int lastWordEnd) {
        if (text == null || lastWordEnd < 0 || lastWordEnd >= text.length()) {
            return "";
        }
        int start = lastWordEnd;
        while (start >= 0 && !Character.isWhitespace(text.charAt(start))) {
            start--;
        }
        return text.substring(start + 1, lastWordEnd + 1);
    }
}
