/*
 * Looks the word up in the Kotlin renderer's generated KEYWORDS set; no project setting is
 * consulted.
 */
package com.telsaria.studio.intellij.ui.validation

import org.jetbrains.kotlin.renderer.KeywordStringsGenerated

class KtReservedKeywordChecker : ReservedKeywordChecker {
    override fun isReservedKeyword(word: String): Boolean =
        KeywordStringsGenerated.KEYWORDS.contains(word)
}
