/*
 * Sealed base whose singleton subtypes each keep a dismissed flag in the IDE's persistent
 * PropertiesComponent storage.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

import com.intellij.ide.util.PropertiesComponent

/**
 * @Description Holds state for files adverisement.
 */
sealed class AdvertiserType(val displayName: String) {

    /**
     * Reads false when the flag has never been stored.
     */
    fun isDismissed(): Boolean = PropertiesComponent.getInstance().getBoolean(getPropertyKey(), false)

    fun setDismissed(value: Boolean) = PropertiesComponent.getInstance().setValue(getPropertyKey(), value, false)

    /**
     * The key comes from the class name, so EntityAdvertiserType's key ends in
     * "EntityAdvertiserType"; displayName has no effect on it.
     */
    fun getPropertyKey() = "cuba.studio.license.advertiser." + this::class.simpleName

}
