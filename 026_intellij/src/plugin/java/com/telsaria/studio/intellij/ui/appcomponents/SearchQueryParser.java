/*
 * Turns the add-ons search text into its parts and back. split breaks the text into words and
 * honours double quotes. Marketplace and Installed each sort those words into attribute fields and
 * a leftover free-text searchQuery. quote and getTagQuery write values back in a form split reads
 * as one word.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the add-ons dialog's search queries: words, and attributes (a value with spaces is
 * quoted). The marketplace's are "tag:", "category:" and "sortBy:"; the Installed tab's are flags
 * such as "#enabled".
 */
public class SearchQueryParser {

    @NotNull
    public static String getTagQuery(@NotNull String tag) {
        return "tag:" + quote(tag);
    }

    static String quote(String value) {
        // Only a space triggers quoting, e.g. "Code Tools" becomes "\"Code Tools\"" while "java"
        // stays as it is.
        return value.contains(" ") ? "\"" + value + "\"" : value;
    }

    /**
     * Splits the query at spaces outside quotes; the quotes are dropped.
     */
    static List<String> split(@NotNull String query) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (char c : query.toCharArray()) {
            // A quote toggles quoting and is never kept, so an unclosed quote runs to the end of
            // the text; e.g. tag:"Code Tools" java gives the words tag:Code Tools and java.
            if (c == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                // Runs of whitespace yield no empty words.
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
        // Keeps the final word, which no whitespace ended; empty or blank text yields an empty
        // list.
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words;
    }

    public static class Marketplace {
        public final List<String> tags = new ArrayList<>();
        @Nullable
        public String category;
        @Nullable
        public String sortBy;
        @Nullable
        public String searchQuery;

        public Marketplace(@NotNull String query) {
            List<String> words = new ArrayList<>();
            // Every tag: word adds a tag, while a repeated category: or sortBy: keeps the last
            // one; e.g. "tag:a foo category:b bar" gives tags [a], category b and searchQuery "foo
            // bar".
            for (String word : split(query)) {
                if (word.startsWith("tag:")) {
                    tags.add(word.substring("tag:".length()));
                } else if (word.startsWith("category:")) {
                    category = word.substring("category:".length());
                } else if (word.startsWith("sortBy:")) {
                    sortBy = word.substring("sortBy:".length());
                } else {
                    words.add(word);
                }
            }
            // Free words are rejoined with single spaces and lose their quotes; with no free
            // words, searchQuery stays null.
            searchQuery = words.isEmpty() ? null : String.join(" ", words);
        }

        /**
         * The query written again from what was read, as the add-ons search takes it.
         */
        @NotNull
        public String getUrlQuery() {
            // Parts are written in a fixed order (tags, category, sortBy, free text) whatever the
            // input's order, e.g. "foo tag:a" gives "tag:a foo".
            List<String> parts = new ArrayList<>();
            for (String tag : tags) {
                parts.add(getTagQuery(tag));
            }
            if (category != null) {
                parts.add("category:" + quote(category));
            }
            if (sortBy != null) {
                parts.add("sortBy:" + quote(sortBy));
            }
            if (searchQuery != null) {
                parts.add(searchQuery);
            }
            return String.join(" ", parts);
        }
    }

    public static class Installed {
        static final String[] ATTRIBUTES = {"#enabled", "#disabled", "#invalid", "#deleted", "#outdated"};

        /**
         * Whether the query holds any attribute; a flag the query does not name stays null.
         */
        public boolean attributes;
        @Nullable
        public Boolean enabled;
        @Nullable
        public Boolean invalid;
        @Nullable
        public Boolean deleted;
        @Nullable
        public Boolean needUpdate;
        @Nullable
        public String searchQuery;

        public Installed(@NotNull String query) {
            List<String> words = new ArrayList<>();
            for (String word : split(query)) {
                // Matching is exact and case-sensitive; any other word, including an unknown #
                // word, becomes free text.
                switch (word) {
                    case "#enabled":
                        enabled = true;
                        break;
                    case "#disabled":
                        // #enabled and #disabled set the same field, so whichever comes later in
                        // the query wins.
                        enabled = false;
                        break;
                    case "#invalid":
                        invalid = true;
                        break;
                    case "#deleted":
                        deleted = true;
                        break;
                    case "#outdated":
                        needUpdate = true;
                        break;
                    default:
                        words.add(word);
                        // continue skips setting attributes, so a query of free words alone leaves
                        // it false.
                        continue;
                }
                attributes = true;
            }
            searchQuery = words.isEmpty() ? null : String.join(" ", words);
        }
    }
}
