/*
 * Extension members on StudioProject that filter its repositories by premium status and test its
 * custom app components against commercial marketplace descriptors.
 */
package com.telsaria.studio.intellij.appcomponents.util

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.install.useCase.isPremium

/**
 * A component with no matching descriptor counts as non-commercial, so an empty component list
 * yields false.
 */
fun StudioProject.hasCommercialAddons(descriptors: Collection<MarketplaceAppComponentDescriptor>) =
        customAppComponents.any { AppComponentUtils.findDescriptor(descriptors, it)?.isCommercial == true }

val StudioProject.premiumRepos: List<Repository>
    get() = this.repositories.filter { it.isPremium() }

val StudioProject.customAppComponents: List<BaseProject>
    get() = AppComponentUtils.getCustomAppComponents(this)
