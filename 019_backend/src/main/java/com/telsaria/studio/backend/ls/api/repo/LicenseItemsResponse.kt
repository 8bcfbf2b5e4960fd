/*
 * Exposes a read-only list of addon names and a studioIncluded flag.
 */
package com.telsaria.studio.backend.ls.api.repo

interface LicenseItemsResponse {
    val addons : List<String>
    val studioIncluded : Boolean
}
