/*
 * Offers a choice between Kotlin and Java as a project's source language. If the project lacks
 * Kotlin support, Java is preselected. Otherwise the configured default language is preselected,
 * or Kotlin if no default is set.
 */
package com.telsaria.studio.intellij.ui

import com.telsaria.studio.backend.config.PluginProjectConfig
import com.telsaria.studio.backend.model.SourceLanguage
import com.telsaria.studio.backend.model.StudioProject
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox

class SourceLanguageComboBox(project: Project) : ComboBox<SourceLanguage>(
    arrayOf(SourceLanguage.KOTLIN, SourceLanguage.JAVA)
) {

    /**
     * True only when the project supports Kotlin and no default source language is configured.
     */
    val shouldBeAdded: Boolean
    val sourceLanguage: SourceLanguage
        get() = selectedItemTyped!!

    init {
        val initialLanguage = if (!StudioProject.getInstance(project).isKotlinSupport) SourceLanguage.JAVA
        else PluginProjectConfig.getInstance(project).defaultSourceLanguage ?: SourceLanguage.KOTLIN
        selectedItemTyped = initialLanguage

        shouldBeAdded = StudioProject.getInstance(project).isKotlinSupport && PluginProjectConfig
            .getInstance(project)
            .defaultSourceLanguage == null
    }
}
