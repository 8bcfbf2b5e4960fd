/*
 * Extension form of AppComponentUtils.findDescriptor that looks up, within this list, the
 * marketplace descriptor for a BaseProject. It returns null when nothing matches.
 */
package com.telsaria.studio.intellij.appcomponents.extension

import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils

fun List<MarketplaceAppComponentDescriptor>.findByBaseProject(baseProject: BaseProject) : MarketplaceAppComponentDescriptor? {
    return AppComponentUtils.findDescriptor(this, baseProject)
}
