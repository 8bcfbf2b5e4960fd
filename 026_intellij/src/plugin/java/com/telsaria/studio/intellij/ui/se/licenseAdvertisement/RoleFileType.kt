/*
 * Advertised kind whose display name "role" fills the banner text.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

object RoleFileType: AdvertisedFileType("role")
