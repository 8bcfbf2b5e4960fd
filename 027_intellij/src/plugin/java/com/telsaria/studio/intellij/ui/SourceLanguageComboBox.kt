/*
 * Offers Kotlin and Java as source languages and selects Java when the project lacks Kotlin
 * support, otherwise the project's configured default, falling back to Kotlin.
 */
package com.telsaria.studio.intellij.ui

import com.telsaria.studio.backend.config.PluginProjectConfig
import com.telsaria.studio.backend.model.SourceLanguage
import com.telsaria.studio.backend.model.StudioProject
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox

class SourceLanguageComboBox(project: Project)
    : ComboBox<SourceLanguage>(arrayOf(SourceLanguage.KOTLIN, SourceLanguage.JAVA)) {

    /**
     * True only when Kotlin is supported and no default language is configured; for example,
     * Kotlin support with a null default gives true.
     */
    val shouldBeAdded: Boolean

    val sourceLanguage: SourceLanguage
        get() {
            return selectedItemTyped!!
        }

    init {
        val language = if (!StudioProject.getInstance(project).isKotlinSupport) {
            SourceLanguage.JAVA
        } else {
            val projectConfig = PluginProjectConfig.getInstance(project)
            projectConfig.defaultSourceLanguage ?: SourceLanguage.KOTLIN
        }

        selectedItemTyped = language

        shouldBeAdded = StudioProject.getInstance(project).isKotlinSupport
                && PluginProjectConfig.getInstance(project).defaultSourceLanguage == null
    }
}
