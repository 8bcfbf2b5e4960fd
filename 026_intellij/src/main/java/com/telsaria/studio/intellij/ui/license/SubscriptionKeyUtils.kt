package com.telsaria.studio.intellij.ui.license

// Digits, a dash, then letters and digits, with optional surrounding whitespace
private val keyPattern = Regex("^\\s*\\d{12,}-[a-zA-Z0-9]{12,}\\s*$")

/**
 * The whole string must match, so only surrounding whitespace is tolerated.
 */
fun isValidKey(value: String): Boolean {
    return value.matches(keyPattern)
}

// Hides the part after the dash
fun maskKey(value: String): String {
    val splits = value.split("-")
    // Values without exactly one dash come back unmasked.
    return if (splits.size == 2) {
        "${splits.first()}-••••"
    } else {
        value
    }
}
