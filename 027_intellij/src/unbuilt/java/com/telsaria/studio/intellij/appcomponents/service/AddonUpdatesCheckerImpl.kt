/*
 * Finds the project's custom addons that isOutdated flags for the current platform version. It
 * fetches marketplace descriptors, pairs each addon with its descriptor, keeps the outdated pairs
 * and returns their descriptors.
 */
package com.telsaria.studio.intellij.appcomponents.service

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.intellij.appcomponents.MarketplaceDescriptorsProvider
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.extension.associateAddonsWithDescriptors
import com.telsaria.studio.intellij.appcomponents.extension.isOutdated
import com.telsaria.studio.intellij.appcomponents.extension.version
import com.intellij.openapi.project.Project

/**
 * @see AddonUpdatesChecker
 */
class AddonUpdatesCheckerImpl(
    private val project: Project
) : AddonUpdatesChecker {

    /**
     * Resolved through getInstance on each access instead of being held in a field.
     */
    private val descriptorsProvider: MarketplaceDescriptorsProvider
        get() = MarketplaceDescriptorsProvider.getInstance()

    override fun findUpdatableAddons(): Set<AppComponentDescriptor> {
        val descriptors = descriptorsProvider.requestAppComponents()

        val studioProject = StudioProject.getInstance(project)
        // Read once, so every isOutdated check below uses the same version.
        val platformVersion = studioProject.version

        // The set collapses duplicates, so two outdated addons matching one descriptor give a
        // single entry.
        return studioProject
                .associateAddonsWithDescriptors(descriptors)
                .filter { (addon, descriptor) ->
                    addon.isOutdated(descriptor, platformVersion)
                }
                .values
                .toSet()
    }
}
