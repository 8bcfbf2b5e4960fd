/*
 * Builds the modal dialog that shows the current license: a logo header, a Details section and,
 * when present, a Subscriptions section. The text of the Details section depends on the license
 * type. The dialog implements SubscriptionView, so its host can close it through closeView. The
 * left side holds a subscription removal action bound to this dialog, and the right side holds a
 * single Close button.
 */
package com.telsaria.studio.intellij.ui.license.ui

import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.appcomponents.install.ui.aboutLicenseLink
import com.telsaria.studio.intellij.appcomponents.install.ui.cubaStudioLogoPanel
import com.telsaria.studio.intellij.ui.license.StudioAddon
import com.telsaria.studio.intellij.ui.license.maskKey
import com.telsaria.studio.intellij.ui.se.extensions.addConditional
import com.telsaria.studio.intellij.ui.se.extensions.addLabeled
import com.telsaria.studio.intellij.ui.se.extensions.createPanel
import com.telsaria.studio.intellij.ui.se.extensions.scaledPx
import com.telsaria.studio.intellij.ui.se.extensions.zeroInsetLayoutConfig
import com.intellij.CommonBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.panels.VerticalLayout
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants
import net.miginfocom.layout.LC

class LicenseDialog(internal val project: Project, private val info: LicenseInfo, internal val controller: SubscriptionViewHost)
    : DialogWrapper(project), SubscriptionView {

    /**
     * The title is set before init(), because DialogWrapper.init builds the window and calls
     * createCenterPanel.
     */
    init {

        title = "CUBA Studio Premium License"

        init()
    }

    public override fun createCenterPanel(): JComponent {
        return this.buildPanel()
    }


    /**
     * The minimum width is passed through scaledPx, so it grows with the IDE's UI scale.
     */
    protected fun buildPanel(): JPanel {

        val lc = LC()
            .minWidth(scaledPx(400))

        return createPanel(lc) {
            buildSections(this)
        }
    }

    /**
     * Sections are added in display order: logo, Details separator, details, then the
     * subscriptions separator and list.
     */
    private fun buildSections(panel: JPanel) {

        panel.addConditional(false, { gapBottom(scaledPx(10)) }) {
            createLogoPanel()
        }

        panel.addConditional {
            createDetailsSeparator()
        }

        panel.addConditional(false, { gapLeft(scaledPx(10)) }) {
            createDetailsPanel()
        }

        // hasAddons is also true when only Studio is included, so a Studio-only license still gets
        // a Subscriptions section.
        if (info.hasAddons) {

            // Example: four add-ons plus Studio give a count of 5, which is over 4, so the label
            // reads "Subscriptions (5)". Four entries in total give just "Subscriptions".
            val addonsCount = countAddons(info)
            // The count is shown only for longer lists
            val label = "Subscriptions" + if (addonsCount > 4) " ($addonsCount)" else ""

            panel.addConditional {
                createSubscriptionsSeparator(label)
            }

            panel.addConditional(false, { gapLeft(scaledPx(10)) }) {
                createSubscriptionsPanel()
            }
        }
    }

    private fun JPanel.populateLicenseDetails() {

        // Commercial licenses show the masked key and the owner, while Trial shows only its type.
        // State and expiry rows follow for both.
        when (info.type) {
            SubscriptionType.Commercial -> {

                addLabeled("License key:", JBLabel(maskKey(info.sid)))

                addLabeled("Licensed to:", JBLabel(licensedToText()))
            }

            SubscriptionType.Trial -> {
                addLabeled("Type:", JBLabel(info.type.name))
            }
        }

        addLabeled("State:", createStateLabel(info.state))

        addLabeled("Expires on:", JBLabel(info.expiresOn))
    }

    /**
     * The label text is the enum constant's name, and its color comes from the status.
     */
    private fun createStateLabel(state: SubscriptionStatus): JBLabel {
        return JBLabel(state.name).also {
            it.foreground = state.color
        }
    }

    private fun createDetailsPanel(): JComponent {
        val lc = zeroInsetLayoutConfig()

        return createPanel(lc) {
            populateLicenseDetails()
        }
    }

    private fun createSubscriptionsSeparator(label: String) = TitledSeparator(label)

    private fun createDetailsSeparator() = TitledSeparator("Details")

    private fun createLogoPanel(): JComponent {
        return cubaStudioLogoPanel(aboutLicenseLink())
    }

    private fun createSubscriptionsPanel(): JComponent {
        val addons = collectAddonNames()

        return buildSubscriptionsPanel(info.studioIncluded, addons)
    }

    /**
     * The empty text appears only when Studio is not included and the add-on list is empty.
     */
    private fun buildSubscriptionsPanel(studioIncluded: Boolean, addons: Collection<String>): JBPanelWithEmptyText {
        val panel = JBPanelWithEmptyText(VerticalLayout(5))

        panel.withEmptyText("No subscriptions")

        if (studioIncluded) {
            panel.add(JBLabel("Studio", CubaIcons.CubaStudioMaterial, SwingConstants.LEADING))
        }

        // Names are deduplicated here, because two license ids can map to the same visible name.
        addons.distinct().forEach { panel.add(AddOnLabel(it)) }

        return panel
    }

    /**
     * Each license id is mapped to its add-on's visible name when StudioAddon knows it, otherwise
     * to the raw id. The result is sorted by the shown text.
     */
    private fun collectAddonNames() = info.addons
        .map { key ->
            val addon = StudioAddon.findByLsId(key)
            addon?.visibleName
                ?: key
        }.sorted()

    /**
     * The count comes from the mapped name list and adds one for Studio.
     */
    private fun countAddons(info: LicenseInfo): Int {
        var numAddons = collectAddonNames().size

        if (info.studioIncluded) numAddons++

        return numAddons
    }

    /**
     * Blank parts are dropped before joining with ", ". An owner "Ann" with a blank company gives
     * "Ann", and two blank parts give an empty label.
     */
    private fun licensedToText() =
        listOf(info.ownerName, info.ownerCompany).filter { it.isNotBlank() }.joinToString()

    /**
     * The stock cancel action is relabeled with the platform's Close text and is the only
     * right-side button.
     */
    override fun createActions(): Array<Action> {

        myCancelAction.putValue(Action.NAME, CommonBundle.getCloseButtonText())

        return arrayOf(myCancelAction)
    }

    override fun createLeftSideActions(): Array<Action> {
        return arrayOf(RemoveSubscriptionAction(this))
    }

    /**
     * Exit code 0 is DialogWrapper's OK exit code, while the Close button cancels.
     */
    override fun closeView() {
        close(0)
    }

    override fun getStyle() = DialogStyle.COMPACT
}
