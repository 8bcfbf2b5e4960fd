/*
 * Shows a read-only summary of an existing license in a compact dialog, reading everything from
 * the supplied LicenseInfo once, when init() builds the center panel. The panel stacks the logo
 * with an about link, a Details block whose fields depend on the license type, and, for active
 * licenses only, a Subscriptions list. The add-on keys are turned into sorted display names
 * through sortedSubscriptionNames, which feeds both the section count and the list itself. The
 * right side holds only a Close button, and the left side holds a remove-subscription action that
 * receives this dialog.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.appcomponents.install.ui.aboutLicenseLink
import com.telsaria.studio.intellij.appcomponents.install.ui.cubaStudioLogoPanel
import com.telsaria.studio.intellij.ui.subscription.LicenseKeyInfo
import com.telsaria.studio.intellij.ui.subscription.SubscriptionKeyUtils
import com.telsaria.studio.intellij.ui.swing.extensions.addLabeledComponent
import com.telsaria.studio.intellij.ui.swing.extensions.addRow
import com.telsaria.studio.intellij.ui.swing.extensions.buildPanel
import com.telsaria.studio.intellij.ui.swing.extensions.defaultLayoutConstraints
import com.telsaria.studio.intellij.ui.swing.extensions.identityLCFunction
import com.telsaria.studio.intellij.ui.swing.extensions.px
import com.intellij.CommonBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.panels.VerticalLayout
import javax.swing.Action
import javax.swing.JPanel
import javax.swing.SwingConstants
import net.miginfocom.layout.LC

class LicenseDialog(
        private val project: Project,
        private val licenseInfo: LicenseInfo,
        private val presenter: ViewHost
) : DialogWrapper(project), LicenseView {

    init {
        title = "CUBA Studio Premium License"
        init()
    }

    override fun createCenterPanel(): JPanel {
        val lc = LC().minWidth(400.px)
        return buildPanel(lc) {
            addRow(constraints = { gapBottom(10.px) }) {
                cubaStudioLogoPanel(aboutLicenseLink())
            }
            addRow { TitledSeparator("Details") }
            addRow(constraints = { gapLeft(10.px) }) {
                buildPanel(identityLCFunction(defaultLayoutConstraints())) {
                    // Commercial licenses show the masked key and the owner line, and Trial
                    // licenses show their type name. Any other type shows neither, only the state
                    // and expiry below.
                    if (licenseInfo.type == LicenseType.Commercial) {
                        addLabeledComponent("License key:", JBLabel(SubscriptionKeyUtils.hidePassword(licenseInfo.sid)))
                        addLabeledComponent("Licensed to:", JBLabel(detailsText))
                    } else if (licenseInfo.type == LicenseType.Trial) {
                        addLabeledComponent("Type:", JBLabel(licenseInfo.type.name))
                    }
                    addLabeledComponent("State:", createLicenseLabel(licenseInfo.state))
                    addLabeledComponent("Expires on:", JBLabel(licenseInfo.expiresOn))
                }
            }
            if (licenseInfo.isActive) {
                val totalAddOns = countSubscriptions(licenseInfo)
                // The count appears only above four. For example, four add-ons plus Studio give 5
                // and the title "Subscriptions (5)", while three add-ons plus Studio give 4 and no
                // count.
                val limitNote = if (totalAddOns > 4) " (${totalAddOns})" else ""
                addRow { TitledSeparator("Subscriptions$limitNote") }
                addRow(constraints = { gapLeft(10.px) }) {
                    // sortedSubscriptionNames is a getter, so the names are mapped and sorted
                    // again here, separately from the call in countSubscriptions.
                    createSubscriptionsPanel(licenseInfo.isStudioIncluded, sortedSubscriptionNames)
                }
            }
        }
    }

    private fun createSubscriptionsPanel(
            studioIncluded: Boolean,
            add: Collection<String>
    ): JBPanelWithEmptyText {
        // VerticalLayout(5) stacks the labels with a 5 px gap, and the empty text appears only
        // when neither Studio nor any add-on label is added.
        val panel = JBPanelWithEmptyText(VerticalLayout(5))
                .withEmptyText("No subscriptions")

        if (studioIncluded) {
            val studioLabel = JBLabel("Studio", CubaIcons.CubaStudioMaterial, SwingConstants.LEADING)
            panel.add(studioLabel)
        }
        // Repeated display names are shown once, in the order received, which is sorted when
        // called from createCenterPanel.
        add.distinct()
                .map { name -> SubscriptionLabel(name) }
                .forEach { label ->
                    panel.add(label)
                }
        return panel
    }


    private fun createLicenseLabel(state: LicenseItem): JBLabel {
        return JBLabel(state.name).also {
            // The text is the state's enum name, and the color comes from the state's color()
            // mapping.
            it.foreground = state.color()
        }
    }

    // Studio itself counts as one more subscription when it is included
    private fun countSubscriptions(licenseInfo: LicenseInfo): Int {
        // For example, three add-on keys with Studio included return 4.
        val totalAddOns = sortedSubscriptionNames.size
        return if (licenseInfo.isStudioIncluded) totalAddOns + 1 else totalAddOns
    }

    private val sortedSubscriptionNames: List<String>
        get() = licenseInfo.addons
                .map { LicenseKeyInfo.fromKey(it)?.displayName() ?: it }
                .sorted()

    override fun createActions(): Array<Action> {
        // Relabels the standard cancel action as Close and makes it the only right-side button, so
        // closing the dialog this way uses DialogWrapper's cancel exit code.
        myCancelAction.putValue(Action.NAME, CommonBundle.getCloseButtonText())
        return arrayOf(myCancelAction)
    }

    override fun getStyle(): DialogStyle = DialogStyle.COMPACT

    private val detailsText: String
        get() {
            // Blank parts are dropped and the rest are joined with ", ". For example, "A" and "B"
            // give "A, B", "A" and " " give "A", and two blanks give an empty label.
            return listOf(licenseInfo.ownerName, licenseInfo.ownerCompany)
                    .filter { it.isNotBlank() }
                    .joinToString()
        }

    override fun createLeftSideActions(): Array<Action> {
        return arrayOf(RemoveSubscriptionAction(this, "Remove Subscription"))
    }

    override fun closeView() {
        // Unlike the Close button, closing through the view interface reports OK_EXIT_CODE.
        close(OK_EXIT_CODE)
    }

}
