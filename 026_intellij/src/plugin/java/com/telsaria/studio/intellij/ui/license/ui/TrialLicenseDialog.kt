/*
 * Shows a license dialog where the user either enters a key or requests a trial, and passes both
 * actions to the LicenseActionHandler given to it. Two radio buttons call showMode. It swaps a
 * lazily built key panel or trial panel into contentWrapper, then resizes the window on a later
 * event. The key field enables the Activate button based on its trimmed length, and it submits on
 * Enter or on a click. The trial button asks for confirmation before calling the handler. As a
 * LicenseView, the dialog closes itself through closeView.
 */
package com.telsaria.studio.intellij.ui.license.ui

import com.telsaria.studio.intellij.appcomponents.install.ui.aboutLicenseLink
import com.telsaria.studio.intellij.appcomponents.install.ui.cubaStudioLogoPanel
import com.telsaria.studio.intellij.ui.appcomponents.BlueButton
import com.telsaria.studio.intellij.ui.appcomponents.GreenButton
import com.telsaria.studio.intellij.ui.se.extensions.addComponent
import com.telsaria.studio.intellij.ui.se.extensions.addConditional
import com.telsaria.studio.intellij.ui.se.extensions.addLabeledPair
import com.telsaria.studio.intellij.ui.se.extensions.addToCenter
import com.telsaria.studio.intellij.ui.se.extensions.addToLeft
import com.telsaria.studio.intellij.ui.se.extensions.addToRight
import com.telsaria.studio.intellij.ui.se.extensions.buildPanel
import com.telsaria.studio.intellij.ui.se.extensions.buttonGroup
import com.telsaria.studio.intellij.ui.se.extensions.defaultLayoutConfig
import com.telsaria.studio.intellij.ui.se.extensions.horizontalPanel
import com.telsaria.studio.intellij.ui.se.extensions.htmlPane
import com.telsaria.studio.intellij.ui.se.extensions.percent
import com.telsaria.studio.intellij.ui.se.extensions.scale
import com.telsaria.studio.intellij.ui.se.extensions.scaledPx
import com.telsaria.studio.intellij.ui.se.extensions.separatorPanel
import com.telsaria.studio.intellij.ui.se.extensions.simplePanel
import com.telsaria.studio.intellij.ui.se.extensions.withBorder
import com.telsaria.studio.intellij.ui.se.extensions.withZeroGridGap
import com.telsaria.studio.intellij.ui.se.extensions.withZeroInsets
import com.telsaria.studio.intellij.ui.license.isValidKey
import com.intellij.CommonBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ClipboardUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.panel.ComponentPanelBuilder
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.panels.Wrapper
import com.intellij.util.ui.UIUtil
import java.awt.event.ActionEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.Action
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class TrialLicenseDialog(
        project: Project?,
        private val handler: LicenseActionHandler
) : DialogWrapper(project), LicenseView {

    private val trialRadio: JBRadioButton = createTrialRadio()
    private val keyRadio: JBRadioButton = createKeyRadio()
    private val licenseLink: LinkLabel<Any> = aboutLicenseLink()

    /**
     * Holds whichever mode panel showMode last set. It stays empty until showMode is first called,
     * because the constructor sets no content.
     */
    private val contentWrapper: Wrapper = Wrapper()

    /**
     * Built on first use, so a mode's panel exists only once showMode has selected that mode.
     */
    private val keyPanel: JPanel by lazy { createKeyPanel() }
    private val requestTrialButton: BlueButton by lazy { createRequestTrialButton(project) }
    private val trialPanel: JPanel by lazy { createTrialPanel() }

    /**
     * Starts disabled because of the init block. updateActivateButtonState re-enables it as the
     * key text changes.
     */
    private val activateButton: GreenButton = GreenButton("Activate").apply {
        addActionListener(::onSubmitClicked)
    }

    private val keyField: JBTextField = JBTextField().apply {
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(event: KeyEvent?) {
                // Enter is consumed so no other key handling acts on it, then the trimmed key is
                // submitted the same way the Activate button does.
                if (event?.keyCode == KeyEvent.VK_ENTER) {
                    event.consume()
                    submitKey()
                }
            }
        })
        // An empty field is prefilled from the clipboard when it gets focus
        addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent?) {
                if (this@apply.text.isBlank()) {
                    pasteKeyFromClipboard()
                    this@apply.selectAll()
                }
            }
        })
        // All three callbacks re-check the length, so the button follows typing, deletion and the
        // clipboard prefill alike.
        document.addDocumentListener(object : DocumentListener {
            override fun changedUpdate(e: DocumentEvent) {
                updateActivateButtonState()
            }

            override fun insertUpdate(e: DocumentEvent) {
                updateActivateButtonState()
            }

            override fun removeUpdate(e: DocumentEvent) {
                updateActivateButtonState()
            }
        })
    }

    /**
     * Runs after every property above is initialized. DialogWrapper.init() needs this because it
     * calls createCenterPanel, which reads contentWrapper and the radio buttons.
     */
    init {
        buttonGroup(keyRadio, trialRadio)
        // The field is still empty here, so this leaves the Activate button disabled.
        updateActivateButtonState()
        init()
        title = "CUBA Studio Premium"
    }

    /**
     * An empty array drops the standard OK and Cancel buttons, leaving only the dialog's own
     * buttons.
     */
    override fun createActions(): Array<Action> = arrayOf()

    /**
     * Giving the key field initial focus lets its focus listener try the clipboard prefill.
     */
    override fun getPreferredFocusedComponent(): JComponent? = keyField

    override fun createCenterPanel(): JPanel = buildPanel {
        buildContentPanel(this)
    }

    private fun createTrialRadio(): JBRadioButton = JBRadioButton("Get free trial").apply {
        addActionListener(::onTrialClicked)
    }

    private fun createKeyRadio(): JBRadioButton = JBRadioButton("Activate").apply {
        addActionListener(::onKeyClicked)
    }

    /**
     * Setting isSelected on the matching radio keeps the group in step when the mode is chosen by
     * a caller rather than by a click.
     */
    fun showMode(mode: ActivationMode) {
        when (mode) {
            ActivationMode.KEY -> {
                keyRadio.isSelected = true
                contentWrapper.setContent(keyPanel)
                keyField.requestFocus()
            }
            ActivationMode.TRIAL -> {
                trialRadio.isSelected = true
                contentWrapper.setContent(trialPanel)
                requestTrialButton.requestFocus()
            }
        }

        // The Wrapper's content changes while the dialog may already be showing, so layout is
        // invalidated and redrawn before the resize.
        contentWrapper.revalidate()
        contentWrapper.repaint()
        refreshLayout()
    }

    private fun refreshLayout() {
        // invokeLater defers resizeWindow until the current event has finished, after the new
        // panel is in place.
        ApplicationManager.getApplication().invokeLater { resizeWindow() }
    }

    private fun pasteKeyFromClipboard() {
        // Prefills only in key mode. Clipboard text that fails isValidKey is ignored and the field
        // stays empty.
        if (keyRadio.isSelected) {
            ClipboardUtil.getTextInClipboard()
                    ?.takeIf { isValidKey(it) }
                    ?.let { keyField.text = it.trim() }
        }
    }

    override fun closeView() {
        // Exit code 0 is DialogWrapper's OK exit code.
        close(0)
    }

    private fun updateActivateButtonState() {
        // Enabled once the trimmed text has at least 25 characters. For example, 24 characters
        // with surrounding spaces stays disabled, while 25 characters enables it. The format
        // itself is not checked here.
        activateButton.isEnabled = keyField.text.trim().length >= 25
    }

    private fun submitKey() {
        // The dialog does not close here; closeView is its hook for that.
        handler.activateKey(keyField.text.trim())
    }

    private fun trialDescription(): JComponent =
            htmlPane {
                font = UIUtil.getToolTipFont()
                text = "<p>Trial subscription lasts 28 days.</p>\n<p style='margin-top: 5px'>It does not impose any obligations upon the user. It does not cause any charges and will be deactivated automatically after trial period is ended.</p>"
            }.withBorder(0, scale(5), 0, scale(5))

    private fun createKeyPanel(): JPanel {
        // The key panel's minimum width comes from DIALOG_WIDTH. The trial description uses the
        // same value, so both modes share one minimum width.
        val layout = defaultLayoutConfig()
                .let(withZeroGridGap())
                .let(withZeroInsets())
                .minWidth(scaledPx(DIALOG_WIDTH))
        return buildPanel(layout) {
            addLabeledPair("License key:", keyField) {
                width(percent(100))
                growX()
            }
            addComponent(ComponentPanelBuilder.createCommentComponent(
                    "Format: 123456789012-XXXXXXXXXXXX", true))
            addComponent(activateButton) {
                gapTop(scaledPx(5))
            }
        }
    }

    private fun createRequestTrialButton(project: Project?): BlueButton = BlueButton("Request Trial")
            .apply {
                addActionListener { event ->
                    if (Messages.showOkCancelDialog(project,
                                    "Trial license will be activated.\n Do you want to continue?",
                                    "Confirm Trial License Activation", "Continue",
                                    CommonBundle.getCancelButtonText(),
                                    Messages.getQuestionIcon())
                            == Messages.OK) {

                        // Disabling the button while the request runs blocks repeat clicks.
                        // runCatching discards any exception from requestTrial, so the next line
                        // always re-enables the button.
                        isEnabled = false
                        runCatching { handler.requestTrial() }
                        isEnabled = true
                    }
                }
            }

    private fun createTrialPanel(): JPanel {
        val layout = defaultLayoutConfig()
                .let(withZeroGridGap())
                .let(withZeroInsets())
        return buildPanel(layout) {
            addConditional(false, {
                width(percent(100))
                        .minWidth(scaledPx(DIALOG_WIDTH))
            }, { trialDescription() })

            addConditional(false, {
                gapTop(scaledPx(15))
                alignX("center")
            }, { requestTrialButton })
        }
    }

    /**
     * Stacks the logo, the footer with the mode radios and license link, a separator, and finally
     * the mode content. The content takes the full width and may grow to the full height.
     */
    private fun buildContentPanel(panel: JPanel) {
        panel.addConditional(init = {
            gapBottom(scaledPx(10))
        }) { createLogoPanel() }

        panel.addConditional { createFooter() }

        panel.addConditional { createSpacer() }

        panel.addConditional(init = {
            maxHeight(percent(100))
            width(percent(100))
        }) { contentWrapper }
    }

    private fun createLogoPanel(): JComponent = cubaStudioLogoPanel()

    private fun createFooter(): JComponent = simplePanel {
        addToLeft {
            // Radios sit on the left, 10 scaled pixels apart. A 70 scaled-pixel strut separates
            // them from the license link.
            horizontalPanel(scale(10), keyRadio, trialRadio)
        }
        addToCenter {
            Box.createHorizontalStrut(scale(70))
        }
        addToRight { licenseLink }
    }

    private fun createSpacer(): JComponent = separatorPanel()

    /**
     * The ActionEvent parameter lets these handlers be passed as method references to
     * addActionListener; the event is unused.
     */
    private fun onTrialClicked(event: ActionEvent) = showMode(ActivationMode.TRIAL)

    private fun onKeyClicked(event: ActionEvent) = showMode(ActivationMode.KEY)

    private fun onSubmitClicked(event: ActionEvent) = submitKey()

    private fun resizeWindow() = setSize(0, 0)

    companion object {
        // Unscaled base width, converted with scaledPx for both mode panels.
        private const val DIALOG_WIDTH = 330
    }
}
