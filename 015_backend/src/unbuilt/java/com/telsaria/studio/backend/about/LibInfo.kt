/*
 * Holds one library's name, website, license name and license link, taken from one four-column
 * row.
 */
package com.telsaria.studio.backend.about

data class LibInfo(val name : String, val webSite : String, val license : String, val licenseUrl : String)
