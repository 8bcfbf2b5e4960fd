/*
 * Fills the license info panel from top to bottom: header, description and status panel. For
 * licensed info it then adds a subscriptions separator and the subscription list. Each component
 * is passed to addLazyComponent as a factory, with an optional constraint setter.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.addLazyComponent
import javax.swing.JPanel

class LicenseInfoPanelBuilder(private val presenter: LicenseDialog) {

    fun populate(panel: JPanel) {
        panel.addLazyComponent(cc = { GapBottomConfigurer.apply(it) }) {
            HeaderFactory.create()
        }

        panel.addLazyComponent { DescriptionFactory.create() }

        panel.addLazyComponent(cc = { GapLeftConfigurer.apply(it) }) {
            LicenseStatusPanelFactory(presenter).createPanel()
        }

        // Unlicensed info gets no subscription section, and countLicensesOf is not called for it.
        if (presenter.info.isLicensed) {
            val count = presenter.countLicensesOf(presenter.info)
            // the number of subscriptions is shown only for longer lists
            val suffix = if (count > 4) " ($count)" else ""
            panel.addLazyComponent { SubscriptionsSeparatorFactory(suffix).createSeparator() }
            panel.addLazyComponent(cc = { SectionGapConfigurer.apply(it) }) {
                SubscriptionListFactory(presenter).createSubscriptionList()
            }
        }
    }
}
