/*
 * Marks the CUBA 6 platform add-ons as commercial by matching each descriptor's artifactId against
 * a fixed name list.
 */
package com.telsaria.studio.intellij.appcomponents

import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor

class Cuba6PlatformAddonsFixer : DescriptorsFixer {

    companion object {
        /**
         * Matched by exact equality, so "reports" alone does not qualify, only "reports-global".
         */
        val platformAddonArtifactNames = listOf("fts", "charts", "bpm", "reports").map { it + "-global" }
    }

    override fun <T : MarketplaceAppComponentDescriptor> fix(descriptors: List<T>): List<T> {
        // The list is copied, but the descriptors in it are the same objects, so the flag is also
        // set on the caller's instances.
        val result = ArrayList(descriptors)
        for (d in result) {
            if (platformAddonArtifactNames.contains(d.artifactId)) {
                d.isCommercial = true
            }
        }
        return result
    }

}
