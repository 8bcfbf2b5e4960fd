/*
 * Names a file kind that the premium-designer banner can advertise, and keeps a per-kind dismissed
 * flag in the application-wide property store, defaulting to false.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

import com.intellij.ide.util.PropertiesComponent

sealed class AdvertisedFileType(val displayName: String) {
    var dismissed: Boolean
        get() = PropertiesComponent.getInstance().getBoolean(propertyKey, false)
        set(value) {
            PropertiesComponent.getInstance().setValue(propertyKey, value, false)
        }

    /**
     * The key uses the subclass's simple name, so each object gets its own flag.
     */
    val propertyKey: String
        get() = "cuba.studio.license.advertiser.${this::class.simpleName}"
}
