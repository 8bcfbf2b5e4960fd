/*
 * Builds the subscription details tab from a SubscriptionInfoBundle. createPanel lays out a
 * MigLayout column with a bold title, the holder details for non-trial subscriptions, the masked
 * key, the expiry date, the sorted items and a ban or expiry error, then puts a separator under
 * it. The bundle is kept in a var, so a later createPanel call uses whatever bundle is stored
 * then. updateLicenseButton and getFocusComponent work on buttons owned by the dialog, not by this
 * panel.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.backend.msg.UtilResourceBundle
import com.telsaria.studio.intellij.ui.license.SubscriptionInfoBundle
import com.telsaria.studio.intellij.ui.license.SubscriptionState
import com.telsaria.studio.intellij.ui.se.extensions.addErrorLabel
import com.telsaria.studio.intellij.ui.se.extensions.addLabeledComponent
import com.telsaria.studio.intellij.ui.se.extensions.addLabeledField
import com.telsaria.studio.intellij.ui.se.extensions.addSpanning
import com.telsaria.studio.intellij.ui.se.extensions.addSpanningLabel
import com.telsaria.studio.intellij.ui.se.extensions.hideSidPass
import com.telsaria.studio.intellij.ui.se.extensions.toFullFormat
import com.telsaria.studio.intellij.ui.se.extensions.toPrettyFormat
import com.telsaria.studio.intellij.ui.se.extensions.percentString
import com.telsaria.studio.intellij.ui.se.extensions.px
import com.intellij.ui.RelativeFont
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.components.panels.VerticalLayout

import java.awt.BorderLayout

import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

import net.miginfocom.layout.CC
import net.miginfocom.swing.MigLayout

internal class SubscriptionInfoPanel(
    private val owner: SubscriptionInfoDialog,
    subscriptionInfoBundle: SubscriptionInfoBundle
) : SubscriptionTab {
    private var enabled = true
    /**
     * Only stores the flag. Nothing in this class reads it when building or updating components.
     */
    override var isEnabled: Boolean
        get() = enabled
        set(value) {
            enabled = value
        }
    val itemComparator: Comparator<SubscriptionState> = ItemComparator
    var subscriptionInfo: SubscriptionInfoBundle = subscriptionInfoBundle

    /**
     * The layout depends on the current subscriptionInfo, so replace the bundle before calling
     * this to show new data.
     */
    override fun createPanel(): JPanel {
        val panel = JPanel(MigLayout())
        panel.add(createLabel(title, subscriptionInfo.overviewSubscriptionLink),
            CC().span().growY().maxWidth(300.px))
        // Holder name, company and email appear only for non-trial subscriptions, and each null
        // field is left out. The email becomes a link that opens a mailto URI.
        if (!subscriptionInfo.isTrial) {
            subscriptionInfo.ownerName?.let { panel.addSpanningLabel(it) }
            subscriptionInfo.ownerCompany?.let { panel.addSpanningLabel(it) }
            subscriptionInfo.email?.let { panel.addSpanning(LinkLabel.create(it, MailtoRunnable(it))) }
        }
        // Spacer row, 20 px high, between the header block and the key and date fields.
        panel.add(Box.createHorizontalStrut(8), CC().span().height(20.px))
        panel.addLabeledField("License key:", subscriptionInfo.licenseKey.hideSidPass())
        // The date is passed in both its pretty and full formats, and this field ends the row and
        // fills its width.
        subscriptionInfo.expiryDate.let { panel.addLabeledField("Expires on:", it.toPrettyFormat(), it.toFullFormat(), CC().wrap().growX().width(100.percentString())) }
        // The Items row is left out when the list is null or empty.
        subscriptionInfo.items?.let { items ->
            if (items.isNotEmpty()) {
                panel.addLabeledComponent("Items:", createItemsPanel(items), CC().width(100.percentString()))
            }
        }
        // A banned subscription shows only the ban message, even if it has also expired.
        if (subscriptionInfo.isBanned) {
            panel.addErrorLabel(UtilResourceBundle.message("SI.attr4"))
        } else if (subscriptionInfo.isExpired) {
            panel.addErrorLabel(UtilResourceBundle.message("SI.attr8"))
        }
        val result = JPanel(BorderLayout())
        result.add(panel)
        result.add(JSeparator(), BorderLayout.SOUTH)
        return result
    }

    /**
     * Uses licenseName when it is present. Otherwise the title is built from a fixed phrase, with
     * "trial" when isTrial is true and "commercial" when it is false.
     */
    private val title: String
        get() = subscriptionInfo.licenseName
            ?: "CUBA " + (if (subscriptionInfo.isTrial) "trial" else "commercial") + " subscription"

    /**
     * sortedWith returns a new sorted list, so the caller's list keeps its order. Idle entries are
     * listed first.
     */
    fun createItemsPanel(items: List<SubscriptionState>): NonOpaquePanel {
        val panel = NonOpaquePanel(VerticalLayout(5))
        items.sortedWith(itemComparator).map { subscriptionLabel(it) }.forEach { panel.add(it) }
        return panel
    }

    /**
     * With a link, the label is a TextLinkLabel that opens the link in the browser. Without one,
     * it is an HTML-wrapped JBLabel that can wrap long text. Both are made bold, and the cast
     * holds because LinkLabel extends JLabel.
     */
    fun createLabel(name: String, link: String?): JComponent {
        val label = link?.let { TextLinkLabel(link, name, name, null) }
            ?: JBLabel("<html>$name</html>").setAllowAutoWrapping(true)
        return RelativeFont.BOLD.install(label) as JLabel
    }

    /**
     * Does nothing when the dialog has no remove button. While loading, the button shows the
     * spinner and is disabled. Afterwards the icon is cleared and the button is enabled again.
     */
    fun updateLicenseButton(loading: Boolean) {
        val button = owner.removeButton
        button?.let {
            if (loading) {
                if (it.icon != SubscriptionInfoDialog.spinnerIcon)
                    it.icon = SubscriptionInfoDialog.spinnerIcon
                it.isEnabled = false
            } else {
                it.icon = null
                it.isEnabled = true
            }
        }
    }

    /**
     * Focus goes to the dialog's close button, which may be null.
     */
    override fun getFocusComponent(): JComponent? {
        return owner.closeButton
    }
}
