/*
 * Singleton advertiser type named "theme", with its own dismissed flag.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

object ThemeAdvertiserType : AdvertiserType("theme")
