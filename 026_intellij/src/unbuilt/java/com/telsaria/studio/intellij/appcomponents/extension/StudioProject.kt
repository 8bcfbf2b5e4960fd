/*
 * Extension members that expose a project's custom addons and platform version, and that pair each
 * addon with its marketplace descriptor.
 */
package com.telsaria.studio.intellij.appcomponents.extension

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils
import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion
import com.telsaria.studio.backend.util.PlatformVersion as BackendPlatformVersion

val StudioProject.addons: List<BaseProject>
    get() = AppComponentUtils.getCustomAppComponents(this)

/**
 * Reads the backend version for the project on every access and wraps it in a new PlatformVersion
 * each time.
 */
val StudioProject.version
    get() = PlatformVersion(BackendPlatformVersion.getInstance(project).version)

fun StudioProject.associateAddonsWithDescriptors(descriptors: List<MarketplaceAppComponentDescriptor>)
    : Map<BaseProject, MarketplaceAppComponentDescriptor>
{
    // filterValues drops addons that have no descriptor, so the !! in mapValues cannot fail. For
    // example, addons A and B where only A matches give {A: descA}.
    return addons.associateWith { descriptors.findByBaseProject(it) }.filterValues { it != null }.mapValues { it.value!! }
}
