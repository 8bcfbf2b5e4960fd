/*
 * Returns the first LicenseKeyInfo whose marketplace id or id matches, or null if none does.
 */
package com.telsaria.studio.intellij.ui.subscription

object StudioAppLookup {

    fun findByMarketplaceId(marketplaceId: String): LicenseKeyInfo? = LicenseKeyInfo.all().firstOrNull { it.marketplaceId == marketplaceId }
    fun findById(id: String): LicenseKeyInfo? = LicenseKeyInfo.all().firstOrNull() { it.id == id }
}
