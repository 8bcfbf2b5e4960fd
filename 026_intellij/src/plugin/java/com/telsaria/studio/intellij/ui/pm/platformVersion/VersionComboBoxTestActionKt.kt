/*
 * Sample version data for the test dialog: two lists of VersionInfo entries, plus the entry and
 * name used as both the current and the initially selected version. In these lists the true flag
 * marks the snapshot, beta and oddly named entries.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion

import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionInfo

/**
 * The entries are deliberately unsorted and mix the 7.0, 7.1 and 6.1 lines. Any ordering the
 * combobox shows comes from the combobox itself.
 */
internal val myVersions1 = listOf(
    VersionInfo(false, "7.0.0"),
    VersionInfo(true, "7.0-SNAPSHOT"),
    VersionInfo(true, "7.0.0.BETA0"),
    VersionInfo(true, "7.0.0.BETA1"),
    VersionInfo(false, "7.0.1"),
    VersionInfo(false, "7.0.2"),
    VersionInfo(false, "7.0.3"),
    VersionInfo(false, "7.0.4"),
    VersionInfo(true, "7.0.4.SNAPSHOT"),
    VersionInfo(false, "7.0.5"),
    VersionInfo(false, "7.0.6"),
    VersionInfo(false, "7.0.7"),
    VersionInfo(false, "7.1.0"),
    VersionInfo(false, "7.1.1"),
    VersionInfo(false, "7.1.2"),
    VersionInfo(false, "7.1.3"),
    VersionInfo(false, "7.1.4"),
    VersionInfo(false, "7.1.5"),
    VersionInfo(false, "7.1.6"),
    VersionInfo(false, "7.1.7"),
    VersionInfo(true, "7.1-SNAPSHOT"),
    VersionInfo(false, "6.1.0"),
    VersionInfo(false, "6.1.1"),
    VersionInfo(false, "6.1.2"),
    VersionInfo(false, "6.1.3"),
    VersionInfo(false, "6.1.4"),
    VersionInfo(false, "6.1.5"),
    VersionInfo(false, "6.1.6"),
    VersionInfo(false, "6.1.7"),
    VersionInfo(true, "6.1yyyeee")
)

/**
 * This list is a subset of myVersions1 and has no true-flagged entries, so toggling the stable
 * filter should not change it.
 */
internal val myVersions2 = listOf(
    VersionInfo(false, "6.1.0"),
    VersionInfo(false, "6.1.1"),
    VersionInfo(false, "6.1.2"),
    VersionInfo(false, "6.1.3"),
    VersionInfo(false, "6.1.4"),
    VersionInfo(false, "6.1.5"),
    VersionInfo(false, "6.1.6"),
    VersionInfo(false, "6.1.7")
)

/**
 * Index 4 counts past 7.0.0, 7.0-SNAPSHOT, BETA0 and BETA1, so this is the 7.0.1 entry.
 */
internal val currentVersionInfo = myVersions1[4]
/**
 * The dialog label uses this name, and build receives it as currentVersion.
 */
internal val currentVersionName = currentVersionInfo.visibleName
private const val isStableOnly = true
