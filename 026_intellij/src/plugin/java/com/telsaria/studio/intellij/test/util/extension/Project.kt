/*
 * Chooses Kotlin as the project's language when the studio project enables Kotlin support,
 * otherwise Java.
 */
package com.telsaria.studio.intellij.test.util.extension

import com.telsaria.studio.backend.model.StudioProject
import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.idea.KotlinLanguage

val Project.preferredLanguage: Language  get() = if (StudioProject.getInstance(this).isKotlinSupport) {
    KotlinLanguage.INSTANCE
} else {
    JavaLanguage.INSTANCE
}
