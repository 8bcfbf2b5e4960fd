/*
 * Surrounds a string with one character on each side, a double quote by default.
 */
package com.telsaria.studio.intellij.ui.deployment

private fun String.wrap(c: Char = '"'): String {
    return "$c$this$c"
}
