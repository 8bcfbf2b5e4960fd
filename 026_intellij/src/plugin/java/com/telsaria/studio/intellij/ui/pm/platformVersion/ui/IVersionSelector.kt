/*
 * Contract for a version picker that exposes the selected version string, its base project group
 * and a stable-only flag, and can reload its choices from repositories or clear them.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.common.model.base.BaseProjectsGroup

interface IVersionSelector {
    var selectedVersion: String?
    val selectedBaseProjectGroup: BaseProjectsGroup?
    var isStableOnly: Boolean
    fun updateAvailableVersionsFromRepos(cubaRepositories: Collection<Repository>, valueToSelect: String? = null)

    fun removeAllItems()
}
