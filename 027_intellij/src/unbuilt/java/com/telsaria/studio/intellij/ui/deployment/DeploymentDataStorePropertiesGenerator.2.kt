package com.telsaria.studio.intellij.ui.deployment

/**
 * Encloses the string in the given char, double quote by default: abc becomes "abc".
 */
private fun String.wrap(c: Char = '"') = "$c$this$c"
