/*
 * Provides a dialog with two tabs. The subscription tab shows either a key-entry form or the
 * details of an existing subscription, and the second tab lists trial add-ons. Subclasses supply
 * the outcomes through onOk, onFailure and onCancel, while callers switch the subscription tab
 * with showInputSubscription or showSubscriptionDetails. Each switch goes through showUi, which
 * stores the current tab, swaps its panel in and sets the remove action from the tab's enabled
 * flag. handleOperation holds one progress indicator at a time and passes the loading state to the
 * tab that matches the operation, when that tab is current.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.backend.msg.UtilResourceBundle
import com.telsaria.studio.intellij.account.data.entity.TrialAddonInfo
import com.telsaria.studio.intellij.account.service.StoreUrlManager
import com.telsaria.studio.intellij.ui.license.SubscriptionInfoBundle
import com.telsaria.studio.intellij.ui.se.extensions.px
import com.intellij.CommonBundle
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.panel.ComponentPanelBuilder
import com.intellij.openapi.util.Disposer
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.components.fields.ExtendableTextComponent
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.ui.components.panels.Wrapper
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.event.HyperlinkEvent
import javax.swing.text.html.HTMLEditorKit
import net.miginfocom.layout.CC
import net.miginfocom.swing.MigLayout

/**
 * Passing subscriptionInfo selects the details panel at start; null selects the key-entry form,
 * whose trial section appears only when allowTrial is true.
 */
abstract class SubscriptionInfoDialog(project: Project? = null,
                                      subscriptionInfo: SubscriptionInfoBundle? = null,
                                      allowTrial: Boolean,
                                      val trialAddons: List<TrialAddonInfo>?) : DialogWrapper(project) {
    /**
     * Holds the tab last passed to showUi; the init block sets it, so focus lookups, showError and
     * handleOperation read it from construction onward.
     */
    private lateinit var currentUi: SubscriptionTab
    private val subscriptionPane = Wrapper().apply {
        isOpaque = true
    }
    private val trialPane = Wrapper().apply {
        isOpaque = true
        // The trial tab's content is built once, with this dialog passed in, and showUi does not
        // replace it.
        add(TrialAddonsPanel(this@SubscriptionInfoDialog))
    }
    protected open val tabbedPane = JBTabbedPane().apply {
        add("Subscription", subscriptionPane)
        add("Available Trial Add-Ons", trialPane)
    }

    /**
     * The dialog's standard cancel action is reused as the only right-side button, so closing
     * takes the cancel path.
     */
    private val closeAction = myCancelAction
    /**
     * Both getters ask DialogWrapper for the built button, so they give null until init() has
     * created the buttons.
     */
    val closeButton: JButton?
        get() = getButton(closeAction)
    val removeButton: JButton?
        get() = getButton(removeAction)

    /**
     * Declared before the init block, so it exists when init() collects the left-side actions.
     */
    private val removeAction = RemoveSubscriptionAction(this, project, "Remove Subscription")

    /**
     * Shared with ProgressDisposer, which cancels whatever indicator is held here when the
     * dialog's disposable is disposed.
     */
    var progressIndicator: ProgressIndicator? = null

    companion object {
        const val DIALOG_WIDTH = 300
        /**
         * One animated icon instance serves both the key field hint and the trial button.
         */
        internal val spinnerIcon = AnimatedIcon.Default()
    }

    init {
        title = UtilResourceBundle.message("SI.caption")
        // init() runs after closeAction and removeAction exist, because DialogWrapper builds its
        // buttons from createActions and createLeftSideActions during init().
        init()
        showUi(subscriptionInfo?.let { SubscriptionInfoPanel(this, it) }
                ?: InputSubscriptionUi(allowTrial))

        Disposer.register(disposable, ProgressDisposer(this))
    }

    abstract fun onOk()

    override fun createLeftSideActions(): Array<Action> {
        return arrayOf(removeAction)
    }

    override fun createActions(): Array<Action> {
        // The cancel action gets the platform's Close text and is marked as the focused and
        // default action.
        closeAction.apply {
            putValue(Action.NAME, CommonBundle.getCloseButtonText())
            putValue(DialogWrapper.FOCUSED_ACTION, true)
            putValue(DialogWrapper.DEFAULT_ACTION, true)
        }
        return arrayOf(closeAction)
    }

    /**
     * Delegates to the current tab, so the key field gets focus while the input form is shown.
     */
    override fun getPreferredFocusedComponent(): JComponent? {
        return currentUi.getFocusComponent()
    }

    abstract fun onFailure(message: String)
    abstract fun onCancel()

    /**
     * currentUi is set first because the panel and the enabled flag are read from it; for example,
     * an input form with ready false leaves Remove Subscription disabled.
     */
    private fun showUi(ui: SubscriptionTab) {
        currentUi = ui
        subscriptionPane.setContent(currentUi.createPanel())
        removeAction.isEnabled = currentUi.isEnabled
        currentUi.getFocusComponent()?.requestFocus()
    }

    fun showInputSubscription(allowTrial: Boolean) {
        showUi(InputSubscriptionUi(allowTrial))
    }

    fun showSubscriptionDetails(subscriptionInfo: SubscriptionInfoBundle) {
        showUi(SubscriptionInfoPanel(this, subscriptionInfo))
    }

    public override fun createCenterPanel(): JComponent? {
        return tabbedPane
    }

    /**
     * Returns Unit when the current tab matches the operation and null otherwise; for example,
     * REMOVE_SUBSCRIPTION while the key form is shown changes no widget but still replaces or
     * clears the indicator.
     */
    fun handleOperation(loading: Boolean, operation: OperationType): Unit? {
        if (loading) {
            // A new operation cancels the previous indicator before replacing it, so only one is
            // held at a time.
            progressIndicator?.cancel()
            progressIndicator = EmptyProgressIndicator(ModalityState.current())
            Disposer.register(disposable, IndicatorDisposable(this))
        } else {
            // Finishing only drops the reference; the indicator is not cancelled here.
            progressIndicator = null
        }
        return when (operation) {
            OperationType.INPUT_SID -> findUiOfType<InputSubscriptionUi>()?.setKeyHintEnabled(loading)
            OperationType.REQUEST_TRIAL_SUBSCRIPTION -> findUiOfType<InputSubscriptionUi>()?.setLoading(loading)
            OperationType.REMOVE_SUBSCRIPTION -> findUiOfType<SubscriptionInfoPanel>()?.updateLicenseButton(loading)
        }
    }

    /**
     * Errors reach the screen only while the key-entry form is current; on the details panel the
     * message is dropped.
     */
    fun showError(message: String?) {
        (currentUi as? InputSubscriptionUi)?.showError(message)
    }

    private inline fun <reified T : SubscriptionTab> findUiOfType(): T? {
        return currentUi as? T
    }

    /**
     * Builds a read-only, non-focusable, transparent HTML pane that reads like a label; callers
     * pass a fragment without html tags and an optional link handler.
     */
    fun createPrompt(promptText: String, function: ((HyperlinkEvent) -> Unit)? = null): JEditorPane {
        return JEditorPane().apply {
            editorKit = UIUtil.getHTMLEditorKit()
            val linkColor = JBUI.CurrentTheme.Link.linkColor()
            // Links take the theme's link color through a style rule; for example, a color of (10,
            // 20, 30) gives a {color: rgb(10, 20, 30)}.
            val ruleText = String.format("a {color: rgb(%d, %d, %d)}", linkColor.red, linkColor.green, linkColor.blue)
            (editorKit as HTMLEditorKit).styleSheet.addRule(ruleText)
            text = "<html>$promptText</html>"
            isEditable = false
            isFocusable = false
            isOpaque = false
            addHyperlinkListener(HyperlinkDispatcher(this, promptText, function))
        }
    }

    /**
     * ready backs isEnabled, which showUi copies into the remove action, so with the default false
     * the remove action stays disabled while this form is shown.
     */
    internal inner class InputSubscriptionUi(
            private val allowTrial: Boolean,
            private var ready: Boolean = false
    ) : SubscriptionTab {
        private val submitHintExtension = ExtendableTextComponent.Extension { spinnerIcon }
        private val keyField = createKeyField()
        val commentLabel = createCommentLabel()
        private val trialButton = createTrialButton()
        private val errorLabel = createErrorLabel()
        val dialog: SubscriptionInfoDialog
            get() = this@SubscriptionInfoDialog

        override var isEnabled: Boolean
            get() = ready
            set(value) {
                ready = value
            }

        override fun createPanel(): JPanel {
            val contentPanel = JPanel(MigLayout()).apply {
                // Every constraint uses span(), so each component takes a row of its own, stacked
                // top to bottom.
                add(createNoSubscriptionPrompt(), CC().growY().maxWidth(300.px).span())
                add(JBLabel("Enter subscription key"), CC().span().alignX("center").gapTop(20.px))
                add(keyField, CC().span().width(240.px).alignX("center"))
                add(commentLabel, CC().span().alignX("center"))

                // The separator, trial prompt, trial button and error label are added only when
                // trials are allowed; otherwise the error label is not part of the panel.
                if (allowTrial) {
                    add(JSeparator(), CC().span().growX().gapTop(5.px).gapBottom(5.px).alignX("center").width("100%"))
                    add(JBLabel("Or request a trial subscription"), CC().span().alignX("center"))
                    add(trialButton, CC().alignX("center").span())
                    add(errorLabel, CC().alignX("center").span())
                }
            }

            // The content is wrapped so that a separator runs along the bottom edge.
            return JPanel(BorderLayout()).apply {
                add(contentPanel)
                add(JSeparator(), BorderLayout.SOUTH)
            }
        }

        override fun getFocusComponent(): JComponent = keyField

        /**
         * The submit hint starts hidden; commentLabel is public, so its visibility can be changed
         * from outside this class.
         */
        private fun createCommentLabel() = ComponentPanelBuilder.createCommentComponent("Press \u23CE to submit", true).also {
            it.isVisible = false
        }

        private fun createTrialButton() = JButton("Request Trial").apply {
            addActionListener(SubscriptionActionListener(this@InputSubscriptionUi))
        }

        private fun createErrorLabel() = JBLabel().also {
            it.text = "Unknown error, please try again later"
            it.foreground = DialogWrapper.ERROR_FOREGROUND_COLOR
            it.isVisible = false
        }

        private fun createKeyField() = ExtendableTextField().also {
            with(it.emptyText) {
                text = "123456789012-XXXXXXXXXXXX"
            }

            it.addKeyListener(SidInputKeyListener(it, this@InputSubscriptionUi))
        }

        fun createNoSubscriptionPrompt(): JEditorPane {
            val text = """
                |<div>
                |No subscription.
                |You can get a commercial subscription at <a href='${StoreUrlManager.getInstance().purchaseSubscriptionUrl}'>vendor.example</a>
                |</div>
                |""".trimMargin()

            return createPrompt(text, PurchaseLinkListener)
        }

        /**
         * true adds the spinner hint only if it is absent, so repeated calls do not stack it, and
         * disables the inputs; false removes the hint and enables them again.
         */
        fun setKeyHintEnabled(enable: Boolean) {
            if (enable) {
                if (!keyField.extensions.contains(submitHintExtension))
                    keyField.addExtension(submitHintExtension)
            } else {
                keyField.removeExtension(submitHintExtension)
            }
            setDialogButtonsEnabled(enable)
        }

        /**
         * Mirrors setKeyHintEnabled for the trial button: true puts the spinner on it unless it is
         * already there, false clears the icon, and the inputs are disabled or enabled to match.
         */
        fun setLoading(loading: Boolean) {
            if (loading) {
                if (trialButton.icon != SubscriptionInfoDialog.spinnerIcon) {
                    trialButton.icon = SubscriptionInfoDialog.spinnerIcon
                }
            } else {
                trialButton.icon = null
            }
            setDialogButtonsEnabled(loading)
        }

        // Inputs and dialog buttons stay disabled while an operation is in progress
        private fun setDialogButtonsEnabled(enable: Boolean) {
            // Inside with, this is the negated flag: enable true sets all four to false, and
            // enable false sets them to true.
            with(!enable) {
                keyField.isEnabled = this
                trialButton.isEnabled = this
                myOKAction.isEnabled = this
                myCancelAction.isEnabled = this
            }
        }

        fun showError(message: String?) {
            // A null message falls back to the generic text the label was created with; the label
            // is then made visible, and nothing in this class hides it again.
            errorLabel.text = message ?: "Unknown error, please try again later"
            errorLabel.isVisible = true
        }
    }
}
