/*
 * The Kotlin and Java entries with their source extension, build folder name and IntelliJ language
 * id. Declaration order sets the compile order, and fromLanguage throws when no id matches.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

import com.intellij.lang.Language

enum class CompileLanguage(val ext: String, val buildDir: String, val intellijId: String) {
    KOTLIN(".kt", "kotlin", "kotlin"),
    JAVA(".java", "java", "JAVA");

    companion object {
        fun fromLanguage(language: Language) =
                values().first { it.intellijId == language.id }
    }
}
