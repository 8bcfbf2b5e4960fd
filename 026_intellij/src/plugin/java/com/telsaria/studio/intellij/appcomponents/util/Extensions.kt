/*
 * Extension helpers for reading project coordinates, listing marketplace add-ons and checking
 * whether a project already declares a repository at a given path; that check normalizes both
 * sides before comparing them.
 */
package com.telsaria.studio.intellij.appcomponents.util

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.intellij.appcomponents.MarketplaceDescriptorsProvider
import java.io.File
import java.nio.file.Path

val BaseProject.artifactCoordinates: ArtifactCoordinates
    get() = ArtifactCoordinates.parse(this.presentationGav)

val MarketplaceDescriptorsProvider.allAddonsInfo: List<AddonInfo>
    get() = this.requestAppComponents().map { AddonInfo.from(it) }

fun StudioProject.hasRepoWithPath(path: Path): Boolean {
    val removeProtocolPrefix = path.toString().removeProtocolPrefix()
    return repositories.any { it.url.removeProtocolPrefix() == removeProtocolPrefix }
}

// Strips a leading scheme with its slashes and a trailing file separator
private fun String.removeProtocolPrefix(): String {
    return trim()
            .replaceFirst("^\\s*(\\w|:)*/+".toRegex(), "")
            .let {
                // Only one trailing separator is removed, and File.separator depends on the
                // platform, so on Windows a trailing forward slash is kept.
                if (it.endsWith(File.separator)) it.substring(0, it.length - 1) else it
            }
}
