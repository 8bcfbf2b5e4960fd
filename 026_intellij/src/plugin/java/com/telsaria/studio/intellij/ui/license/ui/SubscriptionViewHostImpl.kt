/*
 * Removing a subscription closes the attached view first, if there is one, then removes the
 * project's license. The view field is set from outside and may be null.
 */
package com.telsaria.studio.intellij.ui.license.ui

import com.telsaria.studio.intellij.ui.license.removeLicense
import com.intellij.openapi.project.Project

class SubscriptionViewHostImpl(private val project: Project) : SubscriptionViewHost {

    override var view: SubscriptionView? = null

    override fun removeSubscription() {
        view?.closeView()
        removeLicense(project)
    }
}
