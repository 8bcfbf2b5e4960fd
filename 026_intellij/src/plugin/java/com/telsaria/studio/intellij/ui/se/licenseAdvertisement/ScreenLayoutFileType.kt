/*
 * Advertised kind whose display name "screen layout" fills the banner text.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

object ScreenLayoutFileType: AdvertisedFileType("screen layout")
