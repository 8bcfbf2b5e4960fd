/*
 * Either a selectable version row or a group title row, each shown by its text.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui

sealed class VersionViewModel {
    data class Value(val versionInfo: VersionInfo) : VersionViewModel() {
        override fun toString(): String = versionInfo.visibleName
    }

    data class Separator(val text: String) : VersionViewModel() {
        override fun toString(): String = text
    }
}
