/*
 * Dialog that uses two radio buttons to switch contentWrapper between a license key form and a
 * trial request form. The form panels and the trial button are built lazily, the first time
 * showMode needs them. The key field's listeners are given this dialog. The Activate button sends
 * the trimmed key text to the LicenseActivator and is enabled only for keys of 25 or more trimmed
 * characters. The dialog has no standard buttons, and closeView closes it with the OK exit code.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.appcomponents.install.ui.aboutLicenseLink
import com.telsaria.studio.intellij.ui.appcomponents.BlueButton
import com.telsaria.studio.intellij.ui.appcomponents.GreenButton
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
import com.telsaria.studio.intellij.ui.se.extensions.radioGroup
import com.telsaria.studio.intellij.ui.se.extensions.createPanel
import com.telsaria.studio.intellij.ui.subscription.isValidSubscriptionKey

/**
 * Shows the license key activation form or the trial request form.
 */
class ActivationDialog(project: Project?,
                       private val model: LicenseActivator) : DialogWrapper(project), ActivationDialogView {

    private val trialRadio = createTrialRadio()
    private val keyRadio = createKeyRadio()
    private val aboutLicenseLink = aboutLicenseLink()
    private val contentWrapper = Wrapper()
    /**
     * Lazy, so each form's panel and the trial button are created only on first access, which
     * normally happens inside showMode.
     */
    private val keyFormPanel: JPanel by lazy { ActivationFormPanelFactory(this).createPanel() }
    private val trialButton: BlueButton by lazy { TrialRequestButton(project, this).create() }
    private val trialFormPanel: JPanel by lazy { MainPanelProvider(this).create() }
    /**
     * Clicking this button sends the trimmed key to the model. The button stays disabled unless
     * updateActivateButton finds at least 25 characters.
     */
    private val activateButton = GreenButton("Activate").apply {
        addActionListener {
            activate()
        }
    }

    private val keyField = JBTextField().apply {
        addKeyListener(EnterKeyListener(this@ActivationDialog))
        addFocusListener(BlankFieldFocusListener(this, this@ActivationDialog))
        document.addDocumentListener(DocumentChangeListener(this@ActivationDialog))
    }

    private fun createTrialRadio(): JBRadioButton {
        return JBRadioButton("Get free trial").apply {
            addActionListener {
                showMode(ActivationMode.TRIAL)
            }
        }
    }

    private fun createKeyRadio(): JBRadioButton {
        return JBRadioButton("Activate").apply {
            addActionListener {
                showMode(ActivationMode.KEY)
            }
        }
    }

    /**
     * Runs after all the property initialisers above, so keyField and activateButton already exist
     * when updateActivateButton reads them. DialogWrapper's init() builds the dialog and calls
     * createCenterPanel.
     */
    init {
        radioGroup(keyRadio, trialRadio)
        updateActivateButton()
        init()
        title = "CUBA Studio Premium"
    }

    /**
     * Counts characters after trimming. For example, 24 characters with spaces around them still
     * leaves the button disabled, and 25 enables it.
     */
    private fun updateActivateButton() {
        activateButton.isEnabled = keyField.text.trim().length >= 25
    }

    private fun activate() {
        model.activate(keyField.text.trim())
    }

    /**
     * Changes the field only while key mode is selected and the clipboard text passes
     * isValidSubscriptionKey; the key is stored trimmed. If the clipboard holds no text, or in any
     * other case, the field is left as it was.
     */
    private fun pasteKeyFromClipboard() {
        if (!keyRadio.isSelected) {
            return
        }

        val text = ClipboardUtil.getTextInClipboard()
        if (text == null) {
            return
        }

        if (text.isValidSubscriptionKey()) {
            keyField.text = text.trim()
        }
    }

    /**
     * Posted with invokeLater, so the 0×0 size request runs on the event queue after the content
     * swap in showMode has been queued.
     */
    private fun scheduleResize() {
        ApplicationManager.getApplication().invokeLater {
            setSize(0, 0)
        }
    }

    /**
     * Selects the matching radio button, so calls from outside stay in sync with the radios. It
     * then swaps the wrapper to that form and focuses the form's main input. Revalidate and
     * repaint are needed because the wrapper's child has changed.
     */
    fun showMode(mode: ActivationMode) {
        when(mode) {
            ActivationMode.KEY -> {
                keyRadio.isSelected = true
                contentWrapper.setContent(keyFormPanel)
                keyField.requestFocus()
            }
            ActivationMode.TRIAL -> {
                trialRadio.isSelected = true
                contentWrapper.setContent(trialFormPanel)
                trialButton.requestFocus()
            }
        }

        contentWrapper.revalidate()
        contentWrapper.repaint()

        scheduleResize()
    }

    /**
     * Returns an empty array, so the dialog has no standard OK or Cancel buttons and activation
     * goes only through the Activate button.
     */
    override fun createActions(): Array<Action> {
        return arrayOf()
    }

    override fun getPreferredFocusedComponent(): JComponent? {
        return this.keyField
    }

    override fun createCenterPanel(): JPanel {
        return createPanel {
            ActivationFormPanelFactory(this).createPanel()
        }
    }

    /**
     * Closes with OK_EXIT_CODE, so the dialog's exit code reports success.
     */
    override fun closeView() = close(OK_EXIT_CODE)

    companion object {
        private const val WIDTH = 330
    }
}
