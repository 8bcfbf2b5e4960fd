/*
 * Singleton advertiser type named "enum", with its own dismissed flag.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

object EnumAdvertiserType : AdvertiserType("enum")
