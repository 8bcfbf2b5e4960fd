/*
 * Builds a version combobox from a list model and renderer, then loads versions and sets the
 * selection, each only when given.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui

internal object VersionComboboxBuilder {

  fun build(
    stableOnly: Boolean,
    versions: List<VersionInfo>? = null,
    selectedVersion: VersionInfo? = null,
    currentVersion: String? = null
  ): VersionCombobox {
    val platformCombobox = VersionCombobox(VersionListModel(stableOnly, VersionViewModelFactory()),VersionsListCellRenderer(currentVersion))
    versions?.let { platformCombobox.setVersions(it)}
    // Set after the versions are loaded.
    selectedVersion?.let { platformCombobox.selectedVersion = it }

    return platformCombobox
  }
}
