/*
 * Contract for a per-project service that exposes the trial addons found expired. Callers obtain
 * the registered implementation through getInstance, which looks it up in the project's service
 * registry.
 */
package com.telsaria.studio.intellij.appcomponents.trial.checker

import com.telsaria.studio.intellij.appcomponents.util.AddonInfo
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project

interface TrialAddonExpirationChecker {

    val expiredAddons: List<AddonInfo>

    companion object {
        @JvmStatic
        fun getInstance(project: Project): TrialAddonExpirationChecker {
            return ServiceManager.getService(project, TrialAddonExpirationChecker::class.java)
        }
    }

}
