/*
 * Advertised kind whose display name "enum" fills the banner text.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

object EnumFileType: AdvertisedFileType("enum")
