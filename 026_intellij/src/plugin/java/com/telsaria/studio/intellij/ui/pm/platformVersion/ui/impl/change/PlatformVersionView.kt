/*
 * Builds the Swing panel where the user picks a target platform version and sees release notes
 * and, when needed, a migration warning. The combobox and the unstable-versions checkbox write the
 * user's choice into the view model and then call updateSelectedVersionState. That method asks the
 * view model for a risk estimate and release notes and shows or hides the warning parts. The view
 * also subscribes to the view model's version list, so the combobox is refilled when versions
 * change.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui.impl.change

import com.telsaria.studio.intellij.ui.pm.platformVersion.migration.MigrationRiskEstimation
import com.telsaria.studio.intellij.ui.pm.platformVersion.relaseNotes.ReleaseNotes
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionCombobox
import com.telsaria.studio.intellij.ui.se.extensions.addComponent
import com.telsaria.studio.intellij.ui.se.extensions.addTo
import com.telsaria.studio.intellij.ui.se.extensions.panel
import com.telsaria.studio.intellij.ui.se.extensions.percent
import com.telsaria.studio.intellij.ui.se.extensions.s
import com.telsaria.studio.intellij.ui.se.extensions.simplePanel
import com.telsaria.studio.intellij.ui.se.extensions.xCheckbox
import com.intellij.icons.AllIcons
import com.intellij.ui.ColorUtil
import com.intellij.ui.components.JBCheckBox
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import net.miginfocom.layout.CC
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JSeparator
import javax.swing.event.HyperlinkEvent

class PlatformVersionView(
    private val packSize: () -> Unit,
    private val viewModel: ChangePlatformVersionViewModel
) {
    private val migrationMessage = createMigrationMessage()
    private val releaseNotesListComponent = ReleaseNotesComponent()
    private val separator = createSeparator()
    private val warningIcon = JLabel(AllIcons.General.WarningDialog)
    /**
     * The selection is copied into the view model before the refresh, because
     * updateSelectedVersionState reads it only from the view model.
     */
    internal val versionsCombobox: VersionCombobox = VersionCombobox.Builder.build(
        viewModel.stableOnly,
        viewModel.versions,
        viewModel.selectedVersion,
        viewModel.fromVersion
    ).apply {
        addItemListener {
            viewModel.selectedVersion = selectedVersion
            updateSelectedVersionState()
        }
    }

    /**
     * The checkbox is ticked when stableOnly is false. Toggling stores the inverse in the view
     * model and pushes it to the combobox before refreshing.
     */
    val showUnstableVersions: JBCheckBox = xCheckbox("Show unstable versions", !viewModel.stableOnly) {
        viewModel.stableOnly = !it
        versionsCombobox.stableOnly = viewModel.stableOnly
        updateSelectedVersionState()
    }

    /**
     * The first row holds the source version, an arrow, the combobox and the checkbox. The release
     * notes skip the first two cells, and hideMode 1 makes hidden warning parts take up no size.
     */
    val presentationComponent: JComponent = panel {
        add(JLabel(viewModel.fromVersion))
        add(JLabel("⟶"))
        add(versionsCombobox)
        add(showUnstableVersions, CC().wrap())
        addTo(this, releaseNotesListComponent) {
            skip(2).span(2).gapTop(5.s()).wrap()
        }
        addTo(this, separator) {
            hideMode(1).grow().span().wrap()
        }
        addTo(this, warningIcon) {
            setSpanX(2)
            alignX("center")
            alignY("top")
            hideMode = 1
        }
        addTo(this, migrationMessage) {
            hideMode = 1
            span(2)
            maxWidth(100.percent())
            wrap()
        }
    }

    init {
        viewModel.versionChangedListeners.add { list ->
            versionsCombobox.setVersions(list)
            updateSelectedVersionState()
        }
        // Runs once at construction so the initial selection already shows its release notes and
        // warning state.
        updateSelectedVersionState()
    }

    private fun createSeparator(): BorderLayoutPanel = simplePanel {
        minimumSize = Dimension(0, 4)
        addComponent { JSeparator() }
    }

    /**
     * The warning shows only when a version is selected, its visible name differs from fromVersion
     * and the estimator returns non-null. Release notes are set only for a non-null selection, so
     * clearing the selection keeps the previous notes. Example: fromVersion "1.2" with "1.2"
     * selected hides the warning but still loads notes from 1.2 to 1.2.
     */
    private fun updateSelectedVersionState() {
        val selectedVersion = viewModel.selectedVersion
        if (
            selectedVersion?.visibleName != viewModel.fromVersion
            && selectedVersion != null
        ) {
            val migrationRiskEstimation = viewModel.getMigrationRiskEstimation(
                selectedVersion.visibleName
            )
            migrationRiskEstimation?.let(::setMigrationInfo)
                ?: setMigrationInfoVisibility(false)

        } else {
            setMigrationInfoVisibility(false)
        }
        selectedVersion?.also {
            setReleaseNotes(viewModel.getAllMajorMinorReleaseNotes(selectedVersion.visibleName))
        }
    }

    /**
     * Medium and High estimations reveal the warning and wrap the description in html so the
     * editor pane renders it. Low hides the warning.
     */
    fun setMigrationInfo(riskEstimation: MigrationRiskEstimation) {

        when (riskEstimation) {
            is MigrationRiskEstimation.Medium, MigrationRiskEstimation.High -> {
                setMigrationInfoVisibility(true)
                migrationMessage.text = "<html><body>${riskEstimation.description}</body></html>"
            }
            is MigrationRiskEstimation.Low -> setMigrationInfoVisibility(false)
        }
    }

    fun setReleaseNotes(releaseNotes: Collection<ReleaseNotes>?) {
        // A null collection clears the list instead of keeping old notes.
        releaseNotesListComponent.releaseNotesList = releaseNotes ?: listOf()
    }

    private fun setMigrationInfoVisibility(isVisible: Boolean) {
        warningIcon.isVisible = isVisible
        migrationMessage.isVisible = isVisible
        separator.isVisible = isVisible
        // Only hiding calls packSize, so the host can shrink once the warning parts collapse.
        if (!isVisible) {
            packSize()
        }
    }

    private fun createMigrationMessage(): JEditorPane {
        val pane = JEditorPane()
        val htmlEditorKit = UIUtil.getHTMLEditorKit()
        val styleSheet = htmlEditorKit.styleSheet
        // These rules drop list bullets and indentation and color links with the current theme's
        // link color.
        styleSheet.addRule("ul li {\n    margin-bottom: 7px;\n}")
        styleSheet.addRule("ul {\n    list-style-type: none;\n    margin-left: 0;\n    margin-top: 0;\n}")
        styleSheet.addRule("a {color: ${ColorUtil.toHtmlColor(JBUI.CurrentTheme.Link.linkColor())}}")
        pane.editorKit = htmlEditorKit
        pane.isOpaque = false
        pane.contentType = "text/html"
        pane.isEditable = false
        pane.isVisible = false
        // Only an activated link whose description is exactly "info" opens the migration dialog;
        // other links are ignored.
        pane.addHyperlinkListener { event ->
            if (event.eventType == HyperlinkEvent.EventType.ACTIVATED && event.description == "info") {
                viewModel.showMigrationInfo()
            }
        }
        return pane
    }
}
