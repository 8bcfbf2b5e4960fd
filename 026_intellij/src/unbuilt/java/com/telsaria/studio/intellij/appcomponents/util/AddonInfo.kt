/*
 * Describes a marketplace add-on by name, link and Maven group and artifact. It matches a project
 * by comparing its coordinates without regard to version.
 */
package com.telsaria.studio.intellij.appcomponents.util

import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor

data class AddonInfo(val addonName: String,
                     val marketplaceLink: String,
                     val artifactGroup: String,
                     val artifactName: String) {
    /**
     * The version is left empty because match ignores the version anyway.
     */
    private val artifactCoordinates get() = ArtifactCoordinates(artifactGroup, artifactName, "")
    fun match(baseProject: BaseProject) : Boolean {
        return baseProject.artifactCoordinates.equalsIgnoreVersion(artifactCoordinates)
    }

    companion object {
        fun from(descriptor: AppComponentDescriptor): AddonInfo {
            // marketplaceLink is filled from the descriptor id.
            return AddonInfo(descriptor.name, descriptor.id, descriptor.groupId, descriptor.artifactId)
        }
    }
}
