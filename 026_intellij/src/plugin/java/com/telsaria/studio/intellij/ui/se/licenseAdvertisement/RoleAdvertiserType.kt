/*
 * Singleton advertiser type named "role", with its own dismissed flag.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

object RoleAdvertiserType : AdvertiserType("role")
