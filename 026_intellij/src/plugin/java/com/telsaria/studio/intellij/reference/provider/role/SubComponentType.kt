/*
 * Closing character appended after a completed sub-component or action reference.
 */
package com.telsaria.studio.intellij.reference.provider.role

internal enum class SubComponentType(val closeSuffix: Char) {
    COMPONENT(']'),
    ACTION('>')
}
