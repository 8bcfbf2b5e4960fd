/*
 * Implements LicenseItemsResponse and is visible only within this file; its defaults are an empty
 * addon list and false.
 */
package com.telsaria.studio.backend.ls.api.repo

private data class LicenseItemsResponseImpl(override val addons : List<String> = ArrayList(),
                                             override val studioIncluded : Boolean = false): LicenseItemsResponse {
    companion object {
        /**
         * A single shared instance built from those defaults.
         */
        val EMPTY = LicenseItemsResponseImpl()
    }
}
