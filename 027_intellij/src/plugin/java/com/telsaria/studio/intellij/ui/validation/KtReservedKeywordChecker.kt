/*
 * Treats a word as reserved when it appears in the Kotlin keyword list.
 */
package com.telsaria.studio.intellij.ui.validation

import org.jetbrains.kotlin.renderer.KeywordStringsGenerated

class KtReservedKeywordChecker : ReservedKeywordChecker {
    override fun isReservedKeyword(word: String): Boolean {
        return word in KeywordStringsGenerated.KEYWORDS
    }
}
