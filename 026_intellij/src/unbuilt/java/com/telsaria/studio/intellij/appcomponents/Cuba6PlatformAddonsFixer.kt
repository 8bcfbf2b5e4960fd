/*
 * Returns a new list that holds the same descriptor objects in the same order, so the commercial
 * flag also changes on the caller's descriptors.
 */
package com.telsaria.studio.intellij.appcomponents

import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.util.isCuba6PremiumAddon

/**
 * Marks Cuba 6 premium addons as commercial
 */
class Cuba6PlatformAddonsFixer : DescriptorsFixer {
    override fun <T : MarketplaceAppComponentDescriptor> fix(descriptors: List<T>): List<T> {
        val res = ArrayList(descriptors)
        res.forEach { if (it.isCuba6PremiumAddon()) it.commercial = true }
        return res
    }
}
