/*
 * Advertised kind whose display name "theme" fills the banner text.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

object ThemeFileType: AdvertisedFileType("theme")
