/*
 * Builds a Swing account panel with a login icon, a display name and email, then a titled
 * separator and a list of trial add-ons. The display name and the sorted trial labels are built in
 * property initializers, which run before the init block that lays them out with MigLayout.
 */
package com.telsaria.studio.intellij.account.ui

import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.account.data.entity.CustomerInfo
import com.telsaria.studio.intellij.account.data.entity.TrialAddonInfo
import com.telsaria.studio.intellij.ui.se.extensions.addConditional
import com.telsaria.studio.intellij.ui.se.extensions.addToCenter
import com.telsaria.studio.intellij.ui.se.extensions.addToLeft
import com.telsaria.studio.intellij.ui.se.extensions.defaultLayoutConfig
import com.telsaria.studio.intellij.ui.se.extensions.scale
import com.telsaria.studio.intellij.ui.se.extensions.scaledPx
import com.telsaria.studio.intellij.ui.se.extensions.simplePanel
import com.telsaria.studio.intellij.ui.se.extensions.verticalPanel
import com.telsaria.studio.intellij.ui.se.extensions.withBottomBorder
import com.intellij.ui.RelativeFont
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.components.panels.VerticalLayout
import net.miginfocom.swing.MigLayout
import java.awt.Dimension
import javax.swing.SwingConstants

class UserInfoPanel(
    customerInfo: CustomerInfo,
    trials: List<TrialAddonInfo>
) : JBPanelWithEmptyText() {

    // Contact name, else first and last name, else company name
    private val ownerLabel = when {
        customerInfo.contactName.isNullOrBlank().not() -> customerInfo.contactName
        // Company name is used only when both first and last names are blank. If it is blank too,
        // the result is null and no name label is added. With first name "Ann" and no last name,
        // the else branch yields "Ann " with a trailing space.
        customerInfo.firstName.isNullOrBlank() && customerInfo.lastName.isNullOrBlank() -> when {
            customerInfo.companyName.isNullOrBlank().not() -> customerInfo.companyName
            else -> null
        }
        else -> "${customerInfo.firstName ?: ""} ${customerInfo.lastName ?: ""}"
    }

    /**
     * Declared before the init block, so it is already filled when init adds it. Labels stack in
     * sorted order with a gap of 5.
     */
    private val trialsPanel = NonOpaquePanel(VerticalLayout(5)).also { panel ->
        trials.sortedWith(getTrialsComparator()).forEach { trial ->
            panel.add(getLabel(trial))
        }
    }

    fun getLabel(trial: TrialAddonInfo): JBLabel {
        val text = trial.run {
            // The text is wrapped in HTML so the remaining-days part renders bold. Unused trials
            // show only the name.
            if (used) {
                "$name <b>($daysLeft days remain)</b>"
            } else {
                name
            }
        }
        return JBLabel("<html>$text</html>", CubaIcons.Tree.AddOns, SwingConstants.LEADING)
    }

    // Used trials first, then by name
    private fun getTrialsComparator(): Comparator<TrialAddonInfo> = Comparator { trial1, trial2 ->
        when {
            // For example, C (used), A (unused) and B (used) sort to B, C, A, because any used
            // trial precedes any unused one and ties compare by name.
            trial1.used -> {
                if (trial2.used) {
                    compareValues(trial1.name, trial2.name)
                } else {
                    -1
                }
            }
            trial2.used -> {
                1
            }
            else -> {
                compareValues(trial1.name, trial2.name)
            }
        }
    }

    /**
     * Runs after ownerLabel and trialsPanel are set. The three rows are added in call order:
     * identity header, separator, trials list. Preferred width is fixed at 300 with a height of 0.
     */
    init {
        layout = MigLayout(defaultLayoutConfig())
        preferredSize = Dimension(300, 0)

        addConditional {
            simplePanel {
                addToLeft {
                    JBLabel(CubaIcons.AppComponents.LoginBig).withBottomBorder(10.scale())
                }
                addToCenter {
                    verticalPanel {
                        if (ownerLabel != null) {
                            add(RelativeFont.BOLD.install(JBLabel(ownerLabel)))
                        }
                        add(JBLabel(customerInfo.email))
                    }
                }
            }
        }

        addConditional(
            init = {
                gapTop(scaledPx(10))
            }) {
            TitledSeparator("Available trial addons")
        }
        addConditional(
            init = {
                gapLeft(scaledPx(10))
            }) {
            trialsPanel
        }
    }
}
