/*
 * Singleton advertiser type named "entity", with its own dismissed flag.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

object EntityAdvertiserType : AdvertiserType("entity")
