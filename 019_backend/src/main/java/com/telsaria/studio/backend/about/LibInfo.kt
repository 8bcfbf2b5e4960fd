/*
 * Immutable record of one third-party library's name, website, license and license link.
 */
package com.telsaria.studio.backend.about

data class LibInfo(
    val name: String,
    val webSite: String,
    val license: String,
    val licenseUrl: String
)
