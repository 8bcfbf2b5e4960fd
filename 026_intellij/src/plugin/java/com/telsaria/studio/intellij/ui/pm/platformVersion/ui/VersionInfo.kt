/*
 * Holds a display name and stability flag; versionParsed parses the name lazily, once.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui

import com.intellij.openapi.util.Version

data class VersionInfo(
    val isUnstable: Boolean,
    val visibleName: String
) {
    val versionParsed: Version? by lazy {
        Version.parseVersion(visibleName)
    }
}
