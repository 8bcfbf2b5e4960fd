package com.telsaria.studio.intellij.ui.subscription

/**
 * At least 12 digits, a dash, then at least 12 letters or digits, with whitespace allowed at
 * either end.
 */
private val SID_PATTERN = Regex("^\\s*\\d{12,}-[a-zA-Z0-9]{12,}\\s*$")

fun String.hasValidFormat() = SID_PATTERN.matches(this)

/**
 * Masks the part of the key after the dash
 */
fun String.hidePass() = split("-")
    .let {
        // Without exactly one dash, the key is returned unmasked.
        when (it.size) {
            2 -> "${it.first()}-••••"
            else -> this
        }
    }
