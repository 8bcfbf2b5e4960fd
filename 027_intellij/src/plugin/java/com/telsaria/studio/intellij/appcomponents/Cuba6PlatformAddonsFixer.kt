/*
 * Marks each descriptor whose artifact id is one of four fixed add-on names as commercial and
 * returns the descriptors in a new list; the list is a shallow copy, so the flag is set on the
 * caller's own descriptor objects.
 */
package com.telsaria.studio.intellij.appcomponents

import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor

class Cuba6PlatformAddonsFixer : DescriptorsFixer {

    override fun <T : MarketplaceAppComponentDescriptor> fix(descriptors: List<T>): List<T> {
        val fixedDescriptors = ArrayList(descriptors)
        for (descriptor in fixedDescriptors) {
            if (platformAddonArtifactNames.contains(descriptor.artifactId)) {
                descriptor.isCommercial = true
            }
        }

        return fixedDescriptors
    }

    companion object {
        /**
         * Holds "fts-global", "charts-global", "bpm-global" and "reports-global"; the match is
         * exact and case-sensitive.
         */
        private val platformAddonArtifactNames = listOf("fts", "charts", "bpm", "reports").map { "$it-global" }
    }
}
