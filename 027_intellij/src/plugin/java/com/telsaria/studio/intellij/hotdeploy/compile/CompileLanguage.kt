/*
 * Maps an IntelliJ language, by exact case-sensitive id, to its source extension and build
 * subdirectory.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

import com.intellij.lang.Language

enum class CompileLanguage(val ext: String, val buildDir: String, val intellijId: String) {

    KOTLIN(".kt", "kotlin", "kotlin"),
    JAVA(".java", "java", "JAVA");

    companion object {
        fun fromLanguage(language: Language): CompileLanguage {
            // Throws NoSuchElementException if no entry's id matches.
            return values().first { it.intellijId == language.id }
        }
    }
}
