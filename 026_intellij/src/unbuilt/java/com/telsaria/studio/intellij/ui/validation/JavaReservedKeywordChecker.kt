/*
 * Answers through JavaLexer using the project's current language level, so one word can get
 * different answers in different projects.
 */
package com.telsaria.studio.intellij.ui.validation

import com.intellij.lang.java.lexer.JavaLexer
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.LanguageLevelProjectExtension

class JavaReservedKeywordChecker(val project: Project) : ReservedKeywordChecker {
    override fun isReservedKeyword(word: String): Boolean =
        JavaLexer.isKeyword(word, LanguageLevelProjectExtension.getInstance(project).languageLevel)
}
