/*
 * Represents a locale as a trimmed code and language, serialized as "language|code" entries joined
 * by semicolons and parsed back; ordering compares language only.
 */
package com.telsaria.studio.backend.model

import com.telsaria.studio.backend.util.toImmutableList

data class Locale(
        var code: String,
        var language: String,
        var dataFormats: Map<String, String> = mutableMapOf<String, String>()
) : Comparable<Locale> {

    companion object {
        const val LOCALES_DELIMITER = ";"
        const val LOCALE_PARTS_DELIMITER = "|"

        @JvmStatic
        fun toString(locales: List<Locale>) = locales.joinToString(LOCALES_DELIMITER)

        /**
         * Entries without "|" are dropped, and parsing does not restore dataFormats;
         * "English|en;bad" gives one Locale with code "en".
         */
        fun fromString(locales: String) = locales.splitToSequence(LOCALES_DELIMITER)
                .filter { it.contains(LOCALE_PARTS_DELIMITER) }
                .map {
                    // each entry is written by toString() as "language|code"
                    val parts = it.split(LOCALE_PARTS_DELIMITER)
                    Locale(parts[1], parts[0])
                }
                .toImmutableList()
    }

    /**
     * Trimming happens only at construction; values assigned later are trimmed again by toString.
     */
    init {
        code = code.trim()
        language = language.trim()
    }

    override fun toString(): String {
        return language.trim() + LOCALE_PARTS_DELIMITER + code.trim()
    }

    override fun compareTo(other: Locale): Int = this.language.compareTo(other.language)
}
