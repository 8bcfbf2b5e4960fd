/*
 * Compares the add-ons installed in the current studio project against descriptors fetched from
 * the marketplace provider, which is re-requested on every call. One path pairs local add-ons with
 * remote descriptors and keeps the outdated ones. The other finds one descriptor by id and asks it
 * for the newest version compatible with a platform version.
 */
package com.telsaria.studio.intellij.appcomponents.service

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.intellij.appcomponents.MarketplaceDescriptorsProvider
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.extension.associateAddonsWithDescriptors
import com.telsaria.studio.intellij.appcomponents.extension.version
import com.telsaria.studio.intellij.appcomponents.extension.isOutdated
import com.telsaria.studio.intellij.appcomponents.util.latestCompatibleVersion
import com.telsaria.studio.intellij.appcomponents.util.ArtifactVersion
import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

class AddonUpdatesCheckerImpl(private val project: Project) : AddonUpdatesChecker {

    /**
     * A getter rather than a stored field, so getInstance runs on every access and no provider
     * reference is held by this service.
     */
    private val descriptorsProvider: MarketplaceDescriptorsProvider get() = MarketplaceDescriptorsProvider.getInstance()

    /**
     * Marked for background threads because it issues a marketplace request and walks the
     * project's add-ons.
     */
    @RequiresBackgroundThread
    override fun findUpdatableAddons(): Set<AppComponentDescriptor> {
        val remoteDescriptors = descriptorsProvider.requestAppComponents()
        // Throws NullPointerException if the project has no studio project model.
        val studioProject = StudioProject.getInstance(project)!!
        val platformVersion = studioProject.version
        // Filtering the map keeps only pairs whose local add-on is outdated against its descriptor
        // for the project's platform version, and the result is the remote descriptors, not the
        // local add-ons.
        return studioProject.associateAddonsWithDescriptors(remoteDescriptors)
                .filter { (addonFromStudioProject, descriptor) ->
                    addonFromStudioProject.isOutdated(descriptor, platformVersion)
                }
                .values.toSet()
    }

    override fun addonLatestCompatibleVersion(
            addonId: String,
            platformVersion: PlatformVersion
    ): ArtifactVersion? {

        // Takes the first descriptor whose id equals addonId; the result is null both when no
        // descriptor has that id and when the descriptor reports no compatible version.
        return descriptorsProvider.requestAppComponents()
                .find {
                    it.id == addonId
                }?.latestCompatibleVersion(platformVersion)
    }
}
