/*
 * Application service that clears the dismissed flag of every advertised file kind, so their
 * banners can show again.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service
class LicenseAdvertiserSettings {
    companion object {
        fun getSettings(): LicenseAdvertiserSettings = service<LicenseAdvertiserSettings>()
    }

    fun resetAdvertisements() {
        // objectInstance is null for any subclass that is not an object, and such subclasses are
        // skipped.
        AdvertisedFileType::class.sealedSubclasses.forEach {
            it.objectInstance?.dismissed = false
        }
    }
}
