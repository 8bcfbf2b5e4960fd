/*
 * Holds the license fields that LicenseDialog renders. addons and studioIncluded can still change
 * after construction, but hasAddons, which decides whether the dialog shows a Subscriptions
 * section, does not follow those changes.
 */
package com.telsaria.studio.intellij.ui.license.ui

data class LicenseInfo(val sid: String,
                       val expiresOn: String,
                       val state: SubscriptionStatus,
                       val type: SubscriptionType,
                       val ownerName: String,
                       val ownerCompany: String,
                       val addons: MutableSet<String> = mutableSetOf(),
                       var studioIncluded: Boolean = false
) {

    companion object {}

    // Evaluated once, when the info is created
    val hasAddons = this.studioIncluded || this.addons.isNotEmpty()
}
