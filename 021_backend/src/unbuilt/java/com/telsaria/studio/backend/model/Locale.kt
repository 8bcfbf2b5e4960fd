/*
 * Models a locale as a trimmed language and code, written as "language|code" entries joined by ";"
 * and parsed back into an immutable list, ordered by language.
 */
package com.telsaria.studio.backend.model

import com.telsaria.studio.backend.util.toImmutableList
import kotlinx.serialization.Serializable

@Serializable
data class Locale(
        var code: String,
        var language: String,
        var dataFormats: MutableMap<String, String> =
                mutableMapOf<String, String>()) : Comparable<Locale> {
    
    /**
     * Trimming runs only at construction; later assignments to these vars are not trimmed, which
     * is why toString trims again.
     */
    init {
        this.code = code.trim()
        this.language = language.trim()
    }
    
    override fun toString() = buildString {
        append(language.trim()).append(LOCALE_PARTS_DELIMITER)
        append(code.trim())
    }
    
    /**
     * Only language is compared, so locales with different codes or dataFormats can compare as
     * equal.
     */
    override fun compareTo(other: Locale) = this.language.compareTo(other.language)
    
    
    companion object {
        const val LOCALES_DELIMITER = ";"
        const val LOCALE_PARTS_DELIMITER = "|"
        
        @JvmStatic
        fun toString(locales: List<Locale>) = locales.joinToString(LOCALES_DELIMITER)
        
        // Entries without "|" are skipped, so "English|en;bad" yields one Locale with language
        // "English" and code "en"; text after a second "|" is dropped.
        fun fromString(locales: String) = locales
                .splitToSequence(LOCALES_DELIMITER)
                .filter { it.contains(LOCALE_PARTS_DELIMITER) }
                .map {
                    val parts = it.trim().split(LOCALE_PARTS_DELIMITER)
                    Locale(code = parts[1].trim(), language = parts[0].trim())
                }
                .toImmutableList()
    }
}
