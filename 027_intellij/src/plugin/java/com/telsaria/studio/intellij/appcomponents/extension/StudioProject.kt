/*
 * Gives StudioProject its custom app components as addons, its platform version, and a map from
 * each addon to the marketplace descriptor found for it. Each addon is looked up through
 * findByBaseProject, and null matches are filtered out before the values are cast to non-null.
 */
package com.telsaria.studio.intellij.appcomponents.extension

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils
import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion
import com.telsaria.studio.backend.util.PlatformVersion as BackendPlatformVersion

/**
 * Recomputed by AppComponentUtils.getCustomAppComponents on every access.
 */
val StudioProject.addons: List<BaseProject>
    get() = AppComponentUtils.getCustomAppComponents(this)

/**
 * Built anew on each read from the backend version of the IntelliJ project.
 */
val StudioProject.version: PlatformVersion
    get() = PlatformVersion(BackendPlatformVersion.getInstance(project).version)

// Addons without a matching descriptor are left out
fun StudioProject.associateAddonsWithDescriptors(descriptors: List<MarketplaceAppComponentDescriptor>):
        Map<BaseProject, MarketplaceAppComponentDescriptor> =
        addons.associateWith { addon ->
            descriptors.findByBaseProject(addon)
        }
                .filterValues { it != null }
                .mapValues { it.value as MarketplaceAppComponentDescriptor }
