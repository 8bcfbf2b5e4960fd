/*
 * Runs a dialog where the user either requests a trial or activates a license by typing a key, and
 * hands the actual work to a TrialPresenter while acting as its TrialView. The two radio buttons
 * are grouped so that only one is selected, and each one swaps the panel shown inside
 * contentWrapper. The presenter drives the dialog back through setLicenseMode and closeView. The
 * panels and the trial button are built lazily, on first use, when setLicenseMode first shows
 * them.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.appcomponents.install.ui.aboutLicenseLink
import com.telsaria.studio.intellij.ui.appcomponents.BlueButton
import com.telsaria.studio.intellij.ui.appcomponents.GreenButton
import com.telsaria.studio.intellij.ui.subscription.SubscriptionKeyUtils
import com.telsaria.studio.intellij.ui.swing.extensions.addRow
import com.telsaria.studio.intellij.ui.swing.extensions.buildPanel
import com.telsaria.studio.intellij.ui.swing.extensions.groupButtons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ClipboardUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.panels.Wrapper
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JPanel

class LicenseActivationDialog(
        project: Project?,
        private val presenter: TrialPresenter
) : DialogWrapper(project), TrialView {

    private val trialRadioButton = createTrialRadioButton()
    private val activateRadioButton = createActivateRadioButton()
    private val aboutLink = aboutLicenseLink()
    private val contentWrapper = Wrapper()

    /**
     * Each of these lazy delegates runs its supplier object once, on first access, and caches the
     * result for later reads.
     */
    private val activateLicensePanel: JPanel by lazy(CenterPanelSupplier(this))
    private val getTrialButton: BlueButton by lazy(TrialButtonFactory(this, project))
    private val getTrialPanel: JPanel by lazy(PanelFactoryLambda(this))

    private val activateButton = GreenButton("Activate")
    private val sidInput = JBTextField()

    /**
     * Fields are initialized in declaration order before this block runs, so aboutLink, the radio
     * buttons and contentWrapper already exist when init() calls createCenterPanel.
     */
    init {

        activateButton.addActionListener(OkActionListener(this))
        sidInput.addKeyListener(EnterKeyAdapter(this))
        sidInput.addFocusListener(BlankFieldFocusListener(sidInput, this))
        sidInput.document.addDocumentListener(DocumentChangeListener(this))
        groupButtons(activateRadioButton, trialRadioButton)
        // Sets the starting state, so an empty field leaves Activate disabled.
        updateActivateButton()
        // DialogWrapper.init() builds the window and calls createCenterPanel, so all listeners and
        // groups are set up before the UI is created.
        init()
        title = "CUBA Studio Premium"
    }

    private fun createTrialRadioButton(): JBRadioButton = JBRadioButton("Get free trial").apply {

        addActionListener(TrialActionListener(this@LicenseActivationDialog))
    }

    private fun createActivateRadioButton(): JBRadioButton = JBRadioButton("Activate").apply {

        addActionListener(KeyActionListener(this@LicenseActivationDialog))
    }

    private fun updateActivateButton() {
        // Surrounding spaces do not count toward the limit: "  " plus 24 key characters stays
        // disabled, while 25 characters enables the button.
        activateButton.isEnabled = sidInput.text.trim().length >= 25
    }

    private fun submitLicenseKey() {
        // Sends the same trimmed text that updateActivateButton measured.
        presenter.activateSid(sidInput.text.trim())
    }

    private fun pasteKeyFromClipboard() {
        // Only acts in key mode, and only fills the field when the clipboard text passes the
        // format check, so arbitrary clipboard contents never overwrite what the user typed.
        if (activateRadioButton.isSelected) {
            ClipboardUtil.getTextInClipboard()?.let {
                if (SubscriptionKeyUtils.hasValidFormat(it)) {
                    sidInput.text = it.trim()
                }
            }
        }
    }

    override fun createCenterPanel(): JPanel = buildPanel {
        addRow { aboutLink }
        addRow { trialRadioButton }
        // This row starts empty and receives the key panel or the trial panel from setLicenseMode.
        addRow { contentWrapper }
        addRow { activateRadioButton }
    }

    override fun getPreferredFocusedComponent(): JComponent? = sidInput

    /**
     * Returning no actions removes DialogWrapper's default OK and Cancel buttons, so the only way
     * to submit is the Activate button.
     */
    override fun createActions(): Array<Action> {
        return arrayOf()
    }

    override fun closeView() {
        close(OK_EXIT_CODE)
    }

    override fun setLicenseMode(licenseMode: LicenseMode) {
        when (licenseMode) {
            LicenseMode.KEY -> {
                activateRadioButton.isSelected = true
                // The first call here triggers the lazy construction of the key panel.
                contentWrapper.setContent(activateLicensePanel)
                sidInput.requestFocus()
            }
            LicenseMode.TRIAL -> {
                trialRadioButton.isSelected = true
                contentWrapper.setContent(getTrialPanel)
                getTrialButton.requestFocus()
            }
            else -> {
            }
        }
        // The Wrapper's content changes after the dialog is shown, so it has to be revalidated and
        // repainted for Swing to lay out and draw the new panel.
        contentWrapper.revalidate()
        contentWrapper.repaint()
        scheduleRelayout()
    }

    private fun scheduleRelayout() {
        // Posts the work to the event queue through invokeLater, so it runs after the current
        // layout change has been processed.
        ApplicationManager.getApplication().invokeLater(HideWindowRunnable(this))
    }


    companion object {
        private const val DIALOG_WIDTH = 330
    }

}
