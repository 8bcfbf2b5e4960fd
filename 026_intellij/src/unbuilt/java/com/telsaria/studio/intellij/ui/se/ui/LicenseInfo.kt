/*
 * Holds license details, from sid and expiry through owner and addons.
 */
package com.telsaria.studio.intellij.ui.se.ui

data class LicenseInfo(
        val sid: String,
        val expiresOn: String,
        val state: LicenseItem,
        val type: LicenseType,
        val ownerName: String,
        val ownerCompany: String,
        val addons: MutableSet<String> = mutableSetOf(),
        var studioIncluded: Boolean = false
) {
    /**
     * Computed once at construction, so later changes to studioIncluded or addons do not update
     * it.
     */
    val isActive = studioIncluded || addons.isNotEmpty()

    companion object
}
