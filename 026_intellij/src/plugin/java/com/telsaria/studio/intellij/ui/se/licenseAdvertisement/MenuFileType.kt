/*
 * Advertised kind whose display name "menu" fills the banner text.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

object MenuFileType: AdvertisedFileType("menu")
