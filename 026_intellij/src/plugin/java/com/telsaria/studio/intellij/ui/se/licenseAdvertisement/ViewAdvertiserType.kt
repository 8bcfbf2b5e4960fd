/*
 * Singleton advertiser type named "view", with its own dismissed flag.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

object ViewAdvertiserType : AdvertiserType("view")
