/*
 * Pairs a URL with the resource zone it is served from.
 */
package com.telsaria.studio.backend

data class ResourceUrl(
    val resourceZone: ResourceZone,
    val url: String
)
