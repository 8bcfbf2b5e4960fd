/*
 * Singleton advertiser type named "screen layout", with its own dismissed flag.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

object ScreenLayoutAdvertiserType : AdvertiserType("screen layout")
