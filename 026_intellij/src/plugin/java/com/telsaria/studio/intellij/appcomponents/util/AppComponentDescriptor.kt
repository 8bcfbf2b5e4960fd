/*
 * Extension helpers that decide whether an app component is a platform add-on and which of its
 * versions suits a platform or a project. For marketplace descriptors, a platform add-on is one
 * whose compatible versions include the CUBA version variable. Such add-ons resolve to that
 * variable only when the offered versions contain the project's exact platform version. Other
 * add-ons get the latest version that is both compatible and offered.
 */
package com.telsaria.studio.intellij.appcomponents.util

import com.telsaria.studio.backend.model.cubaPlatformVersion
import com.telsaria.studio.backend.model.studioProject
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.extension.version
import com.intellij.openapi.project.Project

/**
 * Yields fts-global, charts-global, bpm-global and reports-global; artifact ids are matched
 * exactly, so case matters.
 */
val cuba6PremiumAddons = listOf("fts", "charts", "bpm", "reports").map { "$it-global" }
/**
 * Same list as cuba6PremiumAddons, so isCuba6PremiumAddon and isPlatformAddon on a descriptor give
 * identical answers.
 */
val platformAddons = cuba6PremiumAddons

fun AppComponentDescriptor.latestCompatibleVersion(platformVersion: PlatformVersion): ArtifactVersion? =
        AppComponentUtils.getLatestCompatibleVersion(this, platformVersion)

fun AppComponentDescriptor.isCuba6PremiumAddon(): Boolean =
        this.artifactId in cuba6PremiumAddons

fun AppComponentDescriptor.isPlatformAddon(): Boolean =
        this.artifactId in platformAddons

fun MarketplaceAppComponentDescriptor.getLatestCompatibleVersion(project: Project, versions: Collection<ArtifactVersion>) =
        if (this.isPlatformAddon(project))
            /**
             * Returns null when no offered version equals the project's platform version, even if
             * other versions are offered.
             */
            if (versions.any { it == ArtifactVersion(project.cubaPlatformVersion) }) ArtifactVersion.cubaVersionVar() else null
        else
            AppComponentUtils.getLatestArtifactVersion(this.compatibleArtifactVersions(project).intersect(versions), project.studioProject().version)


fun MarketplaceAppComponentDescriptor.isPlatformAddon(project: Project): Boolean =
        compatibleArtifactVersions(project).any { it.isCubaVersionVar }


fun MarketplaceAppComponentDescriptor.compatibleArtifactVersions(project: Project): List<ArtifactVersion> =
        AppComponentUtils.getCompatibleArtifactVersions(this, project.studioProject().version)
