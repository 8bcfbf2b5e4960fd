/*
 * Locale pairs a trimmed language name and code with a map of data formats. Each locale serializes
 * as "language|code", and a list joins those entries with ";". fromString reads that text back
 * into an immutable list. Ordering uses the language alone.
 */
package com.telsaria.studio.backend.model

import com.telsaria.studio.backend.util.toImmutableList

data class Locale(var code: String, var language: String, var dataFormats: MutableMap<String, String> = LinkedHashMap()) : Comparable<Locale> {

    /**
     * Trimming happens here because constructor arguments may carry spaces. Later assignments to
     * the var properties are not trimmed.
     */
    init {
        code = code.trim()
        language = language.trim()
    }

    override fun toString(): String {
        // Both parts are trimmed again because code and language can be reassigned untrimmed after
        // construction.
        return "${language.trim()}$LOCALE_PARTS_DELIMITER${code.trim()}";
    }

    override fun compareTo(other: Locale): Int {
        // Only language is compared, so "English|en" and "English|gb" compare as 0 even though
        // they are not equal as data objects.
        return language.compareTo(other.language);
    }

    companion object {

        const val LOCALES_DELIMITER = ";"
        const val LOCALE_PARTS_DELIMITER = "|"

        @JvmStatic
        fun toString(locales: List<Locale>): String {
            // Each locale is rendered by its toString, so the list [English|en, German|de] becomes
            // "English|en;German|de".
            return locales.joinToString(LOCALES_DELIMITER)
        }

        fun fromString(locales: String): List<Locale> {
            // The input is "language|code" entries joined by ";". For example
            // "English|en;German|de" gives two locales with empty dataFormats. An entry without
            // "|", including an empty input, is skipped.
            return locales.splitToSequence(LOCALES_DELIMITER)
                    .filter { it.contains(LOCALE_PARTS_DELIMITER) }
                    .map { value ->
                        val parts = value.trim().split(LOCALE_PARTS_DELIMITER);
                        // Any parts after the second are dropped, so "A|b|c" yields language "A"
                        // and code "b".
                        val language = parts[0].trim()
                        val code = parts[1].trim()
                        Locale(code, language)
                    }.toImmutableList()
        }
    }
}
