/*
 * Declares the project-level service that reports trial add-ons as AddonInfo entries, obtained
 * from the project's service container.
 */
package com.telsaria.studio.intellij.appcomponents.trial.checker

import com.telsaria.studio.intellij.appcomponents.util.AddonInfo
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import kotlin.jvm.JvmStatic

interface TrialAddonExpirationChecker {
    fun getExpiredAddons(): List<AddonInfo>

    companion object {
        @JvmStatic
        fun getInstance(project: Project): TrialAddonExpirationChecker {
            return project.service()
        }
    }
}
