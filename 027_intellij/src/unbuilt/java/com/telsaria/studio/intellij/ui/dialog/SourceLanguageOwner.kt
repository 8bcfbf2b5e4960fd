/*
 * Exposes a source language and picks the Java or Kotlin template string for it; any other
 * language fails with an error.
 */
package com.telsaria.studio.intellij.ui.dialog

import com.telsaria.studio.backend.model.SourceLanguage

interface SourceLanguageOwner {
    fun getSourceLanguage(): SourceLanguage

    @JvmDefault
    fun selectTemplate(javaTemplate: String, kotlinTemplate: String): String = when(getSourceLanguage()) {
            SourceLanguage.JAVA -> javaTemplate
            SourceLanguage.KOTLIN -> kotlinTemplate
            else -> error("Unsupported source type")
        }

}
