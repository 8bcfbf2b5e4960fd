/*
 * Extension helpers for trial addons: select a project's custom app components that are marked as
 * trial, and pair a component with its addon description.
 */
package com.telsaria.studio.intellij.appcomponents.trial.checker

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.intellij.appcomponents.util.AddonInfo
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils

internal val StudioProject.trialComponents: List<BaseProject>
    get() = AppComponentUtils.getCustomAppComponents(this).filter { AppComponentUtils.isTrial(it) }

/**
 * Returns the first matching entry, so list order decides among several matches; returns null when
 * none match.
 */
internal fun BaseProject.findMatchAddonInfo(addonInfoList: List<AddonInfo>) =
        addonInfoList.firstOrNull { it.match(this) }
