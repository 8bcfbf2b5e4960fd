/*
 * Advertised kind whose display name "view" fills the banner text.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

object ViewFileType: AdvertisedFileType("view")
