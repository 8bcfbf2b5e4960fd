/*
 * Holds an addon's name, marketplace link, artifact group and artifact name, and can be built from
 * an app component descriptor. It checks whether a project's artifact coordinates match the group
 * and name.
 */
package com.telsaria.studio.intellij.appcomponents.util

import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor

data class AddonInfo(val addonName: String,
                     val marketplaceLink: String,
                     val artifactGroup: String,
                     val artifactName: String) {

    fun match(baseProject: BaseProject): Boolean {
        return baseProject.artifactCoordinates.equalsIgnoreVersion(artifactCoordinates)
    }

    /**
     * Rebuilt on each access from group and name with an empty version string, and compared in
     * match through equalsIgnoreVersion rather than equals.
     */
    private val artifactCoordinates: ArtifactCoordinates
        get() = ArtifactCoordinates(artifactGroup, artifactName, "")

    companion object {
        // The descriptor's id is stored as the marketplace link, and no field is checked here.
        fun from(descriptor: AppComponentDescriptor): AddonInfo {
            return AddonInfo(
                    addonName = descriptor.name,
                    marketplaceLink = descriptor.id,
                    artifactGroup = descriptor.groupId,
                    artifactName = descriptor.artifactId)
        }
    }
}
