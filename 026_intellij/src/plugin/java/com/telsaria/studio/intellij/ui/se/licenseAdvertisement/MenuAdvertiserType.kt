/*
 * Singleton advertiser type named "menu", with its own dismissed flag.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

object MenuAdvertiserType : AdvertiserType("menu")
