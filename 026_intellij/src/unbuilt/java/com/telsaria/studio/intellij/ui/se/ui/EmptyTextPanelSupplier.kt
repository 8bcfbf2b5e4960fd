/*
 * Asks the builder's owner to create the subscriptions panel from its license info's
 * studioIncluded flag and its sorted subscription names.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.ui.components.JBPanelWithEmptyText

internal class EmptyTextPanelSupplier(
    private val owner: LicenseDialogContentBuilder
) : () -> JBPanelWithEmptyText {
    override fun invoke(): JBPanelWithEmptyText {
        return owner.owner.createSubscriptionsPanel(owner.owner.licenseInfo.studioIncluded, owner.owner.getSortedSubscriptionNames())
    }
}
