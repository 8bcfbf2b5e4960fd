/*
 * Provides helpers for trial add-on checks: listing the project's custom app components that are
 * trials, and pairing one of those projects with its AddonInfo entry.
 */
package com.telsaria.studio.intellij.appcomponents.trial.checker

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.intellij.appcomponents.util.AddonInfo
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils

val StudioProject.installedTrialAddons: List<BaseProject>
    get() {
        return AppComponentUtils.getCustomAppComponents(this)
                .filter { addon ->
                    AppComponentUtils.isTrial(addon)
                }
    }

/**
 * Returns the first entry whose match accepts this project, or null for an empty collection or no
 * match.
 */
fun BaseProject.findMatchAddonInfo(addonInfoList: Collection<AddonInfo>): AddonInfo? {
    return addonInfoList.find { addonInfo ->
        addonInfo.match(this)
    }
}
