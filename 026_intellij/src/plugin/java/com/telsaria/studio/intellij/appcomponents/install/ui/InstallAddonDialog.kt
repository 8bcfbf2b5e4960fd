/*
 * A modal dialog for installing a commercial add-on, either by entering a license key or by
 * starting a trial. The two radio buttons write the chosen type into viewModel.licenseType, and
 * updateMainPanel then swaps mainPanel between the key-entry panel and the trial panel. The trial
 * panel is rebuilt separately by updateInstallTrialPanel, depending on login state and whether
 * trial info is present. Installs go through the view model: a completed key install or a
 * successful trial closes the dialog with the OK code, while a failure shows an error dialog and
 * leaves the dialog open.
 */
package com.telsaria.studio.intellij.appcomponents.install.ui

import com.telsaria.studio.intellij.account.service.LoginCallback
import com.telsaria.studio.intellij.account.util.AccountBundle.message
import com.telsaria.studio.intellij.appcomponents.install.ui.InstallAddonViewModel.LicenseType.COMMERCIAL
import com.telsaria.studio.intellij.appcomponents.install.ui.InstallAddonViewModel.LicenseType.TRIAL
import com.telsaria.studio.intellij.ui.appcomponents.BlueButton
import com.telsaria.studio.intellij.ui.appcomponents.GreenButton
import com.telsaria.studio.intellij.ui.appcomponents.OperationResult
import com.telsaria.studio.intellij.ui.se.extensions.addComponent
import com.telsaria.studio.intellij.ui.se.extensions.addConditional
import com.telsaria.studio.intellij.ui.se.extensions.addLabeledPair
import com.telsaria.studio.intellij.ui.se.extensions.addSection
import com.telsaria.studio.intellij.ui.se.extensions.addSpanning
import com.telsaria.studio.intellij.ui.se.extensions.addToLeft
import com.telsaria.studio.intellij.ui.se.extensions.addToRight
import com.telsaria.studio.intellij.ui.se.extensions.buildPanel
import com.telsaria.studio.intellij.ui.se.extensions.buttonGroup
import com.telsaria.studio.intellij.ui.se.extensions.defaultLayoutConfig
import com.telsaria.studio.intellij.ui.se.extensions.horizontalPanel
import com.telsaria.studio.intellij.ui.se.extensions.linkLabel
import com.telsaria.studio.intellij.ui.se.extensions.scaledPx
import com.telsaria.studio.intellij.ui.se.extensions.simplePanel
import com.telsaria.studio.intellij.ui.se.extensions.withDefaultGridGap
import com.telsaria.studio.intellij.ui.license.isValidKey
import com.intellij.openapi.application.ex.ClipboardUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.panel.ComponentPanelBuilder
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.panels.Wrapper
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class InstallAddonDialog(private val project: Project, private val viewModel: InstallAddonViewModel) : DialogWrapper(project) {

    private val trialRadioButton = createTrialRadio()
    private val commercialRadioButton = createCommercialRadio()
    private val buySubscriptionLink = buySubscriptionLink()
    private val mainPanel = Wrapper()
    private val licenseKeyPrompt = createLicenseKeyPrompt()
    private val sidInput = createSidInput()
    private val installBySidButton = createInstallBySidButton()
    /**
     * Built from licenseKeyPrompt, sidInput and installBySidButton, so it must stay declared after
     * those three; declared earlier, it would lay out fields that are not yet initialized.
     */
    private val installAddonPanel = createInstallAddonPanel()
    private val installTrialPanel = Wrapper()
    private val signInLink = createSignInLink()
    private val installTrialButton = createInstallTrialButton()
    private val trialInstallationInfo = createTrialInstallationInfo()

    /**
     * Both content panels are filled before DialogWrapper.init(), which builds the dialog through
     * createCenterPanel and createSouthPanel and so needs mainPanel to already hold its content.
     */
    init {
        buttonGroup(commercialRadioButton, trialRadioButton)
        updateMainPanel()
        updateInstallTrialPanel()
        init()
        isModal = true
        title = message("marketplace.commercial.addon.installation.title")
        // When trials are disabled, only the radio widgets change here: commercial is selected and
        // trial is greyed out with a tooltip. Selecting a radio in code does not run its action
        // listener.
        if (viewModel.disableTrialInstallation) {
            commercialRadioButton.isSelected = true
            trialRadioButton.isEnabled = false
            trialRadioButton.toolTipText =
                    message("marketplace.commercial.addon.installation.trial.license.is.not.available.tooltip")
        }
        // This prefill runs last, after sidInput's document listener is attached, so a pasted key
        // of 25 or more characters enables the install button at once.
        setSubscriptionKeyFromClipboard()
    }

    override fun getStyle(): DialogStyle {
        return DialogStyle.COMPACT
    }

    /**
     * Only Cancel is offered as a dialog action; success paths close through closeWithOkCode
     * instead.
     */
    override fun createActions(): Array<Action> {
        return arrayOf(myCancelAction)
    }

    /**
     * Also used by updateMainPanel, so focus follows the panel that is currently shown: the key
     * field for COMMERCIAL, the trial panel for TRIAL.
     */
    override fun getPreferredFocusedComponent(): JComponent {
        return when (viewModel.licenseType) {
            COMMERCIAL -> sidInput
            TRIAL -> installTrialPanel
        }
    }

    override fun createCenterPanel(): JPanel {
        return buildPanel(defaultLayoutConfig()) {
            // The radio row and the subscription link appear here only when trials are allowed;
            // otherwise createSouthPanel places the same link beside the buttons.
            if (viewModel.allowTrialInstallation) {
                addConditional {
                    simplePanel {
                        addToLeft {
                            horizontalPanel(20, commercialRadioButton, trialRadioButton)
                        }
                        addToRight {
                            buySubscriptionLink
                        }
                    }
                }
                addSection {
                    gapTop(scaledPx(5))
                }
            }
            addConditional {
                mainPanel
            }
        }
    }

    override fun createSouthPanel(): JComponent {
        val southPanel = super.createSouthPanel()
        // Mirrors the condition in createCenterPanel, so the link is added to exactly one of the
        // two panels.
        if (!viewModel.allowTrialInstallation) {
            southPanel.add(buySubscriptionLink, BorderLayout.WEST)
        }
        return southPanel
    }

    private fun createTrialRadio() =
            JBRadioButton(message("marketplace.commercial.addon.installation.get.trial")).also { button ->
                button.addActionListener {
                    onLicenseTypeSwitch(TRIAL)
                }
                // The initial selection comes from viewModel.licenseType; later switches flow back
                // into the view model through onLicenseTypeSwitch.
                button.isSelected = viewModel.licenseType == TRIAL
            }

    private fun createCommercialRadio() =
            JBRadioButton(message("marketplace.commercial.addon.installation.activate.license")).also { button ->
                button.addActionListener {
                    onLicenseTypeSwitch(COMMERCIAL)
                }
                button.isSelected = viewModel.licenseType == COMMERCIAL
            }

    /**
     * The view model is updated first, because updateMainPanel and getPreferredFocusedComponent
     * both read licenseType.
     */
    private fun onLicenseTypeSwitch(licenseType: InstallAddonViewModel.LicenseType) {
        viewModel.licenseType = licenseType
        updateMainPanel()
    }

    private fun createLicenseKeyPrompt() = JEditorPane().also { pane ->
        pane.editorKit = UIUtil.getHTMLEditorKit()
        pane.isOpaque = false
        pane.isEditable = false
        pane.text = message("marketplace.commercial.addon.installation.prompt")
    }

    private fun createSidInput(): JBTextField {
        return JBTextField().also { field ->
            field.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent?) {
                    // Enter submits the key, and consuming the event keeps the dialog from also
                    // handling that key press.
                    if (e != null && e.keyCode == KeyEvent.VK_ENTER) {
                        e.consume()
                        onApplySid()
                    }
                }
            })
            field.addFocusListener(object : FocusAdapter() {
                override fun focusGained(e: FocusEvent) {
                    // On focus, a blank field is refilled from the clipboard when it holds a valid
                    // key, and the text is selected so typing replaces it.
                    if (field.text.isBlank()) {
                        setSubscriptionKeyFromClipboard()
                        field.selectAll()
                    }
                }
            })
            // The install button is enabled only once the trimmed key has at least 25 characters
            field.document.addDocumentListener(object : DocumentListener {
                override fun changedUpdate(e: DocumentEvent) {
                    // Example: a 26-character key with surrounding spaces trims to 26 and enables
                    // the button, while 24 characters keep it disabled.
                    installBySidButton.isEnabled = field.text.trim().length >= 25
                }

                override fun insertUpdate(e: DocumentEvent) {
                    installBySidButton.isEnabled = field.text.trim().length >= 25
                }

                override fun removeUpdate(e: DocumentEvent) {
                    installBySidButton.isEnabled = field.text.trim().length >= 25
                }

            })
        }
    }

    private fun createInstallBySidButton(): JButton = GreenButton(message("marketplace.install.button.text")).also { button ->
        button.addActionListener { onApplySid() }
        // Starts disabled and is enabled only by sidInput's document listener.
        button.isEnabled = false
    }

    /**
     * Sends the trimmed key to the view model. Only exceptions thrown by installFromPremiumRepo
     * reach onFailure, and they are shown with their own message; a Failed result shows the
     * generic invalid-key message instead.
     */
    private fun onApplySid() {
        runCatching {
            viewModel.installFromPremiumRepo(sidInput.text.trim())
        }.onSuccess { result ->
            when (result) {
                is OperationResult.Failed -> {
                    showInstallationErrorMessage(message("marketplace.commercial.addon.installation.invalid.license.key.error.message"))
                    // Runs the focus request on the event dispatch thread, immediately if already
                    // there, so the key field is focused again after the error dialog.
                    UIUtil.invokeLaterIfNeeded {
                        sidInput.requestFocus()
                    }
                }
                OperationResult.Complete -> closeWithOkCode()
                // A cancelled install does nothing, and the dialog stays open for another attempt.
                OperationResult.Cancelled -> {
                }
            }
        }.onFailure { e ->
            showInstallationErrorMessage(e.localizedMessage)
        }
    }

    private fun createInstallAddonPanel() = buildPanel(defaultLayoutConfig().let(withDefaultGridGap())) {
        addConditional(init = {
            gapBottom(scaledPx(8))
        }) {
            licenseKeyPrompt
        }
        // The input gets a scaled minimum width of 260 px and grows horizontally with the dialog.
        addLabeledPair(message("marketplace.commercial.addon.installation.license.key.input.label"), sidInput) {
            minWidth(scaledPx(260))
            growX()
        }
        addComponent(ComponentPanelBuilder.createCommentComponent(message("marketplace.commercial.addon.installation.license.key.input.comment"), true))
        addComponent(installBySidButton) {
            gapTop(scaledPx(5))
        }
    }

    private fun updateInstallTrialPanel() {
        // Not logged in leads to the sign-in panel. Logged in with no trial info leads to the
        // expired message; logged in with trial info leads to the install offer.
        val content = when {
            viewModel.isUserLoggedIn -> {
                if (viewModel.trialAddonInfo == null) {
                    createTrialSubscriptionExpiredPanel()
                } else {
                    createTrialAvailablePanel()
                }
            }
            else -> createSignInPanel()
        }
        // Revalidate and repaint are needed because this also runs after the dialog is visible,
        // from the sign-in success callback.
        installTrialPanel.setContent(content)
        installTrialPanel.revalidate()
        installTrialPanel.repaint()
    }

    private fun createTrialSubscriptionExpiredPanel() = buildPanel {
        addConditional {
            JBLabel(message("marketplace.commercial.addon.installation.trial.license.expired.prompt"))
        }
    }

    private fun createSignInPanel() = buildPanel {
        val signInPanel = UI.PanelFactory.panel(signInLink)
                .withComment(message("marketplace.commercial.addon.installation.account.is.required.for.trial.prompt"))
                .createPanel()
        addSpanning(signInPanel!!)
    }

    private fun createTrialAvailablePanel() = buildPanel {
        addConditional(init = {
            gapLeft(scaledPx(5))
        }) {
            trialInstallationInfo
        }
        // The first argument passed as false differs from the other addConditional calls; the init
        // block adds a 5 px top gap and centres the button.
        addConditional(false, {
            gapTop(scaledPx(5))
            alignX("center")
        }) {
            installTrialButton
        }
    }

    private fun createInstallTrialButton() = BlueButton(message("marketplace.install.trial.button.text")).also { button ->
        button.addActionListener {
            // installTrial reports success as a Boolean. True closes with OK; false shows the
            // unavailable-trial error and keeps the dialog open.
            if (viewModel.installTrial()) {
                closeWithOkCode()
            } else {
                showInstallationErrorMessage(message("marketplace.commercial.addon.installation.trial.license.unavailable.key.error.message"))
            }
        }
    }

    private fun createTrialInstallationInfo() = JEditorPane().also { pane ->
        pane.contentType = "text/html"
        pane.isEditable = false
        pane.isOpaque = false
        // Uses the tooltip font, and links in the message open in the browser through the shared
        // hyperlink listener.
        pane.font = UIUtil.getToolTipFont()
        pane.addHyperlinkListener(BrowserHyperlinkListener.INSTANCE)
        // trimMargin strips everything up to the leading '|' on the second line; the first line
        // has no margin prefix and is kept as is. The result is passed into the bundle message as
        // its argument.
        val style = """${cssFontDeclaration}
                            |<style>p { margin-top: 0px; margin-bottom: 10px }</style>""".trimMargin()
        pane.text = message("marketplace.commercial.addon.installation.confirm.trial.message", style)
    }

    /**
     * Computed on every read from the current label font and theme colours, so each call reflects
     * the theme at that moment.
     */
    private val cssFontDeclaration: String
        get() {
            val fontFamily = UIUtil.getLabelFont()
            val foreground = JBUI.CurrentTheme.Label.foreground()
            val linkColor = JBUI.CurrentTheme.Link.linkColor()
            return UIUtil.getCssFontDeclaration(fontFamily, foreground, linkColor, null)
        }

    private fun createSignInLink() = linkLabel(message("marketplace.commercial.addon.installation.sign.in.link")) {
        // A successful sign-in rebuilds the trial panel so it moves from the sign-in prompt to the
        // trial offer or the expired notice; errors show the exception's message in a separate
        // error dialog.
        viewModel.signIn(object : LoginCallback {
            override fun onSuccess() {
                updateInstallTrialPanel()
            }

            override fun onError(throwable: Throwable) {
                Messages.showErrorDialog(project,
                        throwable.localizedMessage,
                        message("marketplace.commercial.addon.installation.sign.in.error.message.title"))
            }

        })
    }

    /**
     * Shared by both install paths so their error dialogs use the same title.
     */
    private fun showInstallationErrorMessage(text: String) {
        Messages.showErrorDialog(
                project,
                text,
                message("marketplace.commercial.addon.installation.error.message.title")
        )
    }

    private fun updateMainPanel() {
        val content: JComponent = when (viewModel.licenseType) {
            COMMERCIAL -> installAddonPanel
            TRIAL -> installTrialPanel
        }
        mainPanel.setContent(content)
        mainPanel.revalidate()
        mainPanel.repaint()
        // Focus goes to the component chosen by getPreferredFocusedComponent for the new license
        // type.
        preferredFocusedComponent.requestFocus()
    }

    private fun closeWithOkCode() {
        close(OK_EXIT_CODE)
    }

    /**
     * Acts only in COMMERCIAL mode and only when isValidKey accepts the clipboard text, which is
     * stored trimmed. It is called from init and when the empty key field gains focus.
     */
    private fun setSubscriptionKeyFromClipboard() {
        if (viewModel.licenseType == COMMERCIAL) {
            val key = ClipboardUtil.getTextInClipboard()
            if (key != null && isValidKey(key)) {
                sidInput.text = key.trim()
            }
        }
    }

}
