/*
 * Hands list creation to the dialog, passing the info's isStudioIncluded flag and the addOnNames.
 */
package com.telsaria.studio.intellij.ui.se.ui

import javax.swing.JComponent

class SubscriptionListFactory(private val presenter: LicenseDialog) {

    fun createSubscriptionList(): JComponent = presenter.createSubscriptionsPanelOf(presenter.info.isStudioIncluded, presenter.addOnNames)
}
