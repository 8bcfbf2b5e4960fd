/*
 * Holds the addon strings and a flag for whether the studio itself is included.
 */
package com.telsaria.studio.backend.ls.api.repo

internal data class LicenseItemsResponseImpl(
    override val addons: MutableList<String> = mutableListOf(),
    override val studioIncluded: Boolean = false
) : LicenseItemsResponse {

    companion object {
        /**
         * Shared instance with no addons and the studio not included.
         */
        val EMPTY = LicenseItemsResponseImpl(mutableListOf(), false)
    }

}
