/*
 * Defines the project-level lookup for installed add-ons that have newer marketplace releases.
 * Callers get the implementation from the project's service container through getInstance.
 */
package com.telsaria.studio.intellij.appcomponents.service

import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.util.ArtifactVersion
import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import kotlin.jvm.JvmStatic

interface AddonUpdatesChecker {

    fun findUpdatableAddons(): Set<AppComponentDescriptor>

    /**
     * Returns null when no release of the add-on is found for the given platform version.
     */
    fun addonLatestCompatibleVersion(
            addonId: String,
            platformVersion: PlatformVersion
    ): ArtifactVersion?

    companion object {
        @JvmStatic
        fun getInstance(project: Project): AddonUpdatesChecker {
            return project.service()
        }
    }
}
