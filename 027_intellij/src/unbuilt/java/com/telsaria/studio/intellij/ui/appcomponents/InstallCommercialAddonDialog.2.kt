/*
 * Shows a dialog where the user picks the full or the trial version of a commercial add-on and,
 * for the trial, picks where it installs: a chosen folder or the Maven local repository. Two
 * lambdas keep the controls consistent, and the radio-button listeners call them.
 * onVersionSelection turns the install-location controls on or off, and
 * onInstallationPathSelection ties the folder chooser to the folder radio. The install-location
 * fields are assigned only while createCenterPanel builds the layout, so both lambdas must not run
 * before that. doValidate and doOKAction turn the final selection into installationPathResult, and
 * installVersion reports which version is chosen.
 */
package com.telsaria.studio.intellij.ui.appcomponents

import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextBrowseFolderListener
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.RelativeFont
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBRadioButton
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.Dimension
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.Action
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.text.html.HTMLEditorKit
import net.miginfocom.swing.MigLayout

class InstallCommercialAddonDialog(
    project: Project,
    private val trialUnavailableReason: TrialUnavailableReason?
) : CubaDialogWrapper(project) {

    private val chooseVersionCaption = JBLabel(PmResourceBundle.message("AppComponents.install.dialog.select.version.text"))
    /**
     * The lambda reads the radios and the lateinit fields when it is called, not when it is
     * created, so it can be declared before them. With the full version chosen, all
     * install-location controls are disabled. With the trial chosen, both location radios are
     * enabled, and the folder chooser then follows whichever radio is selected.
     */
    private val onVersionSelection: () -> Unit = {
        if (fullVersionRadio.isSelected) {
            useFolderRadio.isEnabled = false
            repoPathChooser.isEnabled = false
            useMavenLocalRadio.isEnabled = false
        } else if (trialVersionRadio.isSelected) {
            repoPathRadioGroup.elements.iterator().forEach { it.isEnabled = true }
            (onInstallationPathSelection)()
        }
    }
    internal val fullVersionRadio = createVersionRadioButton("Full")
    private val fullVersionDescription = createFullVersionDescription()
    internal val trialVersionRadio = createVersionRadioButton("Trial")
    private val trialVersionDescription = createTextPane()

    /**
     * Used only in case of Trial version
     */
    internal lateinit var repoPathRadioGroup: ButtonGroup
    internal lateinit var useFolderRadio: javax.swing.JRadioButton
    internal lateinit var useMavenLocalRadio: javax.swing.JRadioButton
    internal lateinit var repoPathChooser: TextFieldWithBrowseButton
    /**
     * This is a var, so a caller can replace the behaviour. The default enables the text field
     * with its browse button only while the folder radio is selected.
     */
    internal var onInstallationPathSelection: () -> Unit = {
        repoPathChooser.isEnabled = useFolderRadio.isSelected
    }

    /**
     * For example, a base path of /work/app gives /work/app/repository.
     */
    private var defaultRepoPath: Path? = project.basePath?.let { Paths.get(it, "repository") }

    /**
     * Set by doValidate and by doOKAction: null for the full version, MavenLocalPath or CustomPath
     * for the trial.
     */
    var installationPathResult: InstallationPathResult? = null

    /**
     * This is null only when neither version radio is selected, which cannot happen after
     * createCenterPanel selects the full version.
     */
    val installVersion: InstallVersion?
        get() = when {
            fullVersionRadio.isSelected -> InstallVersion.FULL
            trialVersionRadio.isSelected -> InstallVersion.TRIAL
            else -> null
        }

    /**
     * Grouping the two version radios makes them mutually exclusive. The property initializers
     * above run before this block, so createCenterPanel can already use defaultRepoPath and the
     * radios when init builds the panel.
     */
    init {
        ButtonGroup().let {
            it.add(fullVersionRadio)
            it.add(trialVersionRadio)
        }
        this.init()
    }

    /**
     * The panel is built in super.init. Only afterwards are the title and the OK caption
     * ("Install") applied and the window packed to fit.
     */
    override fun init() {
        super.init()
        title = PmResourceBundle.message("AppComponents.install.dialog.caption")
        myOKAction.putValue(Action.NAME, "Install")
        pack()
    }

    override fun createCenterPanel(): JComponent? {
        val panel = JPanel()
        panel.layout = MigLayout()
        panel.preferredSize = Dimension(330, 0)

        panel.add(chooseVersionCaption, "span, wrap")

        // Full version
        panel.add(fullVersionRadio, "growx, wrap")
        panel.add(fullVersionDescription, "span, wrap, gapleft 15")

        // Trial versions
        panel.add(trialVersionRadio, "growx, wrap, gaptop 15")
        panel.add(trialVersionDescription, "span, wrap, gapleft 15")
        // The folder option starts selected, so picking the trial defaults to installing into a
        // folder.
        panel.add(
            JRadioButton("Install into the folder (recommended):").let {
                it.addActionListener {
                    (onInstallationPathSelection)()
                }
                it.isSelected = true
                useFolderRadio = it
                it
            }, "span, wrap, gapleft 15"
        )
        panel.add(JLabel("Installation folder:"), "gapleft 30")
        panel.add(
            initRepoPathChooser().also {
                repoPathChooser = it
            }, "wrap, growx, span 1, width 100%"
        )

        panel.add(
            JRadioButton("<html>Install into the Maven local repository (<code>USER_HOME/.m2</code>)</html>").let {
                it.addActionListener {
                    (onInstallationPathSelection)()
                }
                useMavenLocalRadio = it
                it
            }, "span, wrap, gapleft 15"
        )
        // This group is created only after both radios have been assigned, because it needs both
        // buttons.
        repoPathRadioGroup = ButtonGroup().also {
            it.add(useFolderRadio)
            it.add(useMavenLocalRadio)
        }

        // Init version radio buttons
        trialVersionDescription.text = initTrialVersionDescription()
        // Selecting a button from code does not fire its action listeners. onVersionSelection is
        // therefore called directly so the trial controls start disabled.
        fullVersionRadio.isSelected = true
        (onVersionSelection)()

        return panel
    }

    /**
     * Computes the same result as doValidate, but with no exception handling around Paths.get.
     */
    override fun doOKAction() {
        installationPathResult = if (trialVersionRadio.isSelected) {
            when {
                useMavenLocalRadio.isSelected -> MavenLocalPath
                else -> CustomPath(Paths.get(repoPathChooser.textField.text))
            }
        } else null
        super.doOKAction()
    }

    /**
     * Besides validating, this updates installationPathResult as a side effect. If the folder text
     * cannot be parsed into a Path, the error is shown on the text field. Returning null means the
     * input is accepted.
     */
    override fun doValidate(): ValidationInfo? {
        installationPathResult = if (trialVersionRadio.isSelected) {
            when {
                useMavenLocalRadio.isSelected -> MavenLocalPath
                else -> try {
                    CustomPath(Paths.get(repoPathChooser.textField.text))
                } catch (e: Exception) {
                    return ValidationInfo(
                        "Invalid folder path",
                        repoPathChooser.textField
                    )
                }
            }
        } else null
        return null
    }

    private fun initRepoPathChooser(): TextFieldWithBrowseButton {
        val repoPathChooser = TextFieldWithBrowseButton()
        // The browse button opens a single-folder chooser and writes the chosen folder into the
        // text field.
        repoPathChooser.addBrowseFolderListener(TextBrowseFolderListener(FileChooserDescriptorFactory.createSingleFolderDescriptor()))
        repoPathChooser.textField.text = defaultRepoPath.toString()
        return repoPathChooser
    }

    private fun createVersionRadioButton(text: String) =
        JBRadioButton(text)
            .also { RelativeFont.BOLD.install(it) }
            .also { jButton ->
                jButton.addActionListener {
                    (onVersionSelection)()
                }
            }

    /**
     * Creates a read-only, non-focusable, transparent, borderless HTML pane. Links are coloured
     * with the current theme's link colour.
     */
    private fun createTextPane() =
        JEditorPane()
            .also {
                it.editorKit = UIUtil.getHTMLEditorKit()
                val linkColor = JBUI.CurrentTheme.Link.linkColor()
                (it.editorKit as HTMLEditorKit).styleSheet.addRule("a {color: ${linkColor.toRgbDeclaration()}}")
                it.isEditable = false
                it.isFocusable = false
                it.isOpaque = false
                it.border = null
                it.margin = JBUI.emptyInsets()
            }

    private fun createFullVersionDescription() = createTextPane().apply {
        text = wrapToHtml(PmResourceBundle.message("AppComponents.install.dialog.full.version.description"))
    }

    /**
     * The base description is always shown. A known reason adds a red line and disables the trial
     * radio so it cannot be selected.
     */
    private fun initTrialVersionDescription(): String {
        val descriptionLines = mutableListOf<String>(
            PmResourceBundle.message("AppComponents.install.dialog.trial.version.description")
        )
        if (trialUnavailableReason != null) {
            trialVersionRadio.isEnabled = false
            descriptionLines.add(
                wrapToErrorTag(trialUnavailableReason.text)
            )
        }
        return createHtml(descriptionLines)
    }

    companion object {
        @Suppress("NAME_SHADOWING")
        fun Color.toRgbDeclaration() = "rgb($red, $green, $blue)"

        fun wrapToErrorTag(text: String): String {
            return wrapToTag(text, "div", mapOf(
                "style" to "color: red"
            ))
        }

        fun wrapToHtml(text: String): String {
            return wrapToTag(text, "html")
        }

        /**
         * For example, ("x", "div", mapOf("style" to "color: red")) gives "<div style='color:
         * red'>x</div>". With no attributes, a space is left before the closing bracket, as in
         * "<html >".
         */
        private fun wrapToTag(
            text: String,
            tag: String,
            attrs: Map<String, String>? = null
        ) =
            "<$tag ${attrs?.toParamsString() ?: ""}>$text</$tag>"

        /**
         * Each entry becomes key='value', and the entries are joined with spaces.
         */
        private fun Map<String, String>.toParamsString(
            setParam: String = "=",
            paramsSeparator: String = " ",
            valueWrapper: String = "'"
        ) =
            this.map {(k, v) -> "$k$setParam$valueWrapper$v$valueWrapper" }.joinToString(paramsSeparator)

        /**
         * For example, ["a", "b"] gives "<html >a<br/>b</html>".
         */
        fun createHtml(rows: List<String>)= wrapToHtml(rows.joinToString("<br/>"))
    }
}
