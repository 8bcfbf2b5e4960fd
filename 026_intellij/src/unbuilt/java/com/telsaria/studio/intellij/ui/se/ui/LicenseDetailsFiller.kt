/*
 * Adds label and value rows that describe the dialog's license. Commercial licenses get the key
 * and owner, trials get their type name, and every license then gets its state and expiry date.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.addLabeledField
import com.telsaria.studio.intellij.ui.subscription.maskSubscriptionKey
import com.intellij.ui.components.JBLabel
import javax.swing.JPanel

class LicenseDetailsFiller(private val presenter: LicenseDialog) {

    fun populate(panel: JPanel) {
        val type = presenter.info.type

        when(type) {
            LicenseType.Commercial -> {
                // The sid is passed through maskSubscriptionKey before it reaches the label.
                panel.addLabeledField("License key:",
                        JBLabel(presenter.info.sid.maskSubscriptionKey()))
                panel.addLabeledField("Licensed to:",
                        JBLabel(presenter.ownerName))
            }
            LicenseType.Trial -> {
                panel.addLabeledField("Type:", JBLabel(type.name))
            }
        }

        // These rows come after either branch, so state and expiry are always the last two rows.
        panel.addLabeledField("State:", presenter.createStatusLabelOf(presenter.info.state))
        panel.addLabeledField("Expires on:", JBLabel(presenter.info.expiresOn))
    }
}
