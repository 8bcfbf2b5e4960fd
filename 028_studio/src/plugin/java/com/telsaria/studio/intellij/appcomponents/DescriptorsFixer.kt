/*
 * Declares the contract for adjusting a list of marketplace component descriptors.
 */
package com.telsaria.studio.intellij.appcomponents

import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor

interface DescriptorsFixer {
    fun <T: MarketplaceAppComponentDescriptor> fix(descriptors: List<T>): List<T>
}
