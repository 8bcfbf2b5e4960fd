/*
 * Requesting the checker at construction creates it, which registers its event subscriptions.
 */
package com.telsaria.studio.intellij.appcomponents.trial.checker

import com.intellij.openapi.project.Project

class TrialAddonExpirationCheckerInitializer(project: Project) {
    init {
        TrialAddonExpirationChecker.getInstance(project)
    }
}
