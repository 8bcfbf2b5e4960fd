/*
 * Forces the project's expiration checker service to be built when this component is constructed,
 * rather than on first use.
 */
package com.telsaria.studio.intellij.appcomponents.trial.checker

import com.intellij.openapi.project.Project

internal class TrialAddonExpirationCheckerInitializer(project: Project) {

    init {
        // created lazily by default
        TrialAddonExpirationChecker.getInstance(project)
    }
}
