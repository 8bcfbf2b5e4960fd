/*
 * Lets an implementer choose between a Java and a Kotlin template according to its sourceLanguage.
 */
package com.telsaria.studio.intellij.ui.dialog

import com.telsaria.studio.backend.model.SourceLanguage

interface SourceLanguageOwner {
    val sourceLanguage: SourceLanguage

    fun selectTemplate(javaTemplate: String, kotlinTemplate: String): String {
        // Any language other than JAVA or KOTLIN throws IllegalStateException.
        return when (sourceLanguage) {
            SourceLanguage.JAVA -> javaTemplate
            SourceLanguage.KOTLIN ->  kotlinTemplate
            else -> throw java.lang.IllegalStateException("Unsupported source type")
        }
    }
}
