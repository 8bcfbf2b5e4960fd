/*
 * Pairs a major.minor version with the link to its release notes.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.relaseNotes

import com.intellij.openapi.util.Version

class ReleaseNotes(
    val version: Version,
    val url: String
)
