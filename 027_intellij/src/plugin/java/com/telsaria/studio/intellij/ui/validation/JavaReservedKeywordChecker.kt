/*
 * Answers whether a word is a Java keyword, judged against the project's configured language level
 * rather than one fixed keyword set.
 */
package com.telsaria.studio.intellij.ui.validation

import com.intellij.lang.java.lexer.JavaLexer
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.LanguageLevelProjectExtension

class JavaReservedKeywordChecker(val project: Project) : ReservedKeywordChecker {
    override fun isReservedKeyword(word: String): Boolean {
        val languageLevelProjectExtension = LanguageLevelProjectExtension.getInstance(project)
        return JavaLexer.isKeyword(word, languageLevelProjectExtension.languageLevel)
    }
}
