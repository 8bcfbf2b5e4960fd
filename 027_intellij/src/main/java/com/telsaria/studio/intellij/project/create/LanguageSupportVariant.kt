/*
 * Lists the language choices for a new project, each shown by its display text.
 */
package com.telsaria.studio.intellij.project.create

enum class LanguageSupportVariant(val text: String) {
    Java("Java"),
    Kotlin("Kotlin"),
    JavaGroovy("Java + Groovy");

    override fun toString(): String {
        return text
    }
}
