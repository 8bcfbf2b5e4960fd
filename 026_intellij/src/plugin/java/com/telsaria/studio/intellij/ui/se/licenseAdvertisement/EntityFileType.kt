/*
 * Advertised kind whose display name "entity" fills the banner text.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

object EntityFileType: AdvertisedFileType("entity")
