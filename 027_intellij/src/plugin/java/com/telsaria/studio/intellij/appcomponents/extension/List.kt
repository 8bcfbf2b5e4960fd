/*
 * Lets a list of marketplace descriptors be searched for the one matching a base project;
 * AppComponentUtils.findDescriptor does the matching and may return null.
 */
package com.telsaria.studio.intellij.appcomponents.extension

import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils

fun List<MarketplaceAppComponentDescriptor>.findByBaseProject(baseProject: BaseProject): MarketplaceAppComponentDescriptor? =
        AppComponentUtils.findDescriptor(this, baseProject)
