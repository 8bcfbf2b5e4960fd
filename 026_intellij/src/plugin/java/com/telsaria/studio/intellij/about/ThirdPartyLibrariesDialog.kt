/*
 * Builds a dialog that lists the third-party libraries reported by ThirdPartyLibsProvider, with a
 * description pane beside the list. Selecting a library in the list replaces the description
 * pane's content with that library's web site, license and license URL. Blank values appear as
 * "-", and non-blank URLs appear as links that open in the browser. Under the description is an
 * HTML notice whose single mail link opens a mailto URI. The dialog has one button, a renamed
 * Cancel that reads "Close".
 */
package com.telsaria.studio.intellij.about

import com.telsaria.studio.backend.about.LibInfo
import com.telsaria.studio.backend.about.ThirdPartyLibsProvider
import com.telsaria.studio.intellij.ui.se.extensions.separatorPanel
import com.telsaria.studio.intellij.ui.se.extensions.withBorder
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.panels.Wrapper
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Dimension
import javax.swing.Action
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent

/**
 * Used both as the link's href and as the value the hyperlink listener compares against, so the
 * listener can tell which link was clicked.
 */
private const val PROMPT_KEY = "mail"
/**
 * Shown as the link text and used to build the mailto URI.
 */
private const val PROMPT_VALUE = "info@northwind.example"

class ThirdPartyLibrariesDialog(project: Project?) : DialogWrapper(project) {

    /**
     * Duplicates are dropped using LibInfo's equality. Sorting capitalizes only the first letter,
     * so "asm" sorts as "Asm", before "Guava". This property must stay above librariesJBList,
     * because Kotlin runs property initializers in declaration order and createLibrariesList reads
     * it.
     */
    private val libsList = ThirdPartyLibsProvider.getInstance().libsInfo.toList().distinct().sortedBy { it.name.capitalize() }
    private val librariesJBList = createLibrariesList()
    /**
     * Shows "Nothing to show" until a library is selected. The Wrapper lets the selection listener
     * swap in a new content panel.
     */
    private val descriptionPanel = Wrapper(
        JBPanelWithEmptyText()
            .withEmptyText("Nothing to show")
            .also {
                it.preferredSize = JBDimension.create(Dimension(400, 400))
            }
    )

    init {
        // The button is renamed before init() because init() builds the dialog buttons from the
        // actions.
        myCancelAction.putValue(Action.NAME, "Close")

        // This init() builds the center panel, which reads librariesJBList and descriptionPanel.
        // Those are already set because property initializers run before this block.
        init()

        title = "CUBA Studio Third-Party Libraries"

        // If the selection is cleared, selectedValue is null and the previous description stays
        // visible.
        librariesJBList.addListSelectionListener {
            librariesJBList.selectedValue?.let {
                descriptionPanel.setContent(createDescriptionComponent(it))
            }
        }
    }

    /**
     * Only the Close action is returned, so the dialog has no OK button.
     */
    override fun createActions() = arrayOf(myCancelAction)

    /**
     * Builds a labelled grid with three rows.
     */
    private fun createDescriptionComponent(libInfo: LibInfo): JPanel =
        UI.PanelFactory.grid()
            .add(UI.PanelFactory.panel(linkOrUnknownLabel(libInfo.webSite)).withLabel("Web site:"))
            .add(UI.PanelFactory.panel(if (libInfo.license.isNotBlank()) JBLabel(libInfo.license) else createUnknownLabel()).withLabel("License:"))
            .add(UI.PanelFactory.panel(linkOrUnknownLabel(libInfo.licenseUrl)).withLabel("License url:"))
            .createPanel()

    /**
     * The list column is 300 wide with a 20-pixel gap on its right. The right column is capped at
     * 400 and stacks the description and the notice below a separator.
     */
    override fun createCenterPanel(): BorderLayoutPanel {
        return JBUI.Panels.simplePanel()
            .addToLeft(
                leftPanel().withPreferredWidth(300).withBorder(0, 0, 0, 20)
            )
            .addToCenter(
                JBUI.Panels.simplePanel().withPreferredWidth(400).withMaximumWidth(400)
                    .addToTop(TitledSeparator("Description"))
                    .addToCenter(descriptionPanel)
                    .addToBottom(
                        JBUI.Panels.simplePanel().withPreferredWidth(300)
                            .addToTop(separatorPanel().withBorder(5, 0, 5, 0))
                            .addToCenter(
                                JBUI.Panels.simplePanel(libsDistributionPrompt()).withBorder(0, 0, 20, 0)
                                    .withPreferredWidth(300)
                            )
                    )
            )
    }

    /**
     * The pane is made non-editable so that its HTML link reacts to clicks, and non-opaque so it
     * takes on the panel background.
     */
    private fun libsDistributionPrompt(): JEditorPane {
        val pane = JEditorPane()
        pane.editorKit = UIUtil.getHTMLEditorKit()
        pane.isOpaque = false
        pane.isEditable = false
        pane.text = "Northwind Software offers to provide source code of software licensed under LGPL license to you on a CD-ROM for a charge covering the cost of performing such distribution, upon email request to <a href='$PROMPT_KEY'>$PROMPT_VALUE</a>."
        // Hover events are ignored. Only an ACTIVATED event on the link whose href equals
        // PROMPT_KEY opens the mail client.
        pane.addHyperlinkListener { event ->
            if (event.eventType == HyperlinkEvent.EventType.ACTIVATED && event.description == PROMPT_KEY) {
                BrowserUtil.browse("mailto:$PROMPT_VALUE")
            }
        }
        return pane
    }

    private fun leftPanel(): BorderLayoutPanel {
        return JBUI.Panels.simplePanel()
            .addToTop(TitledSeparator("Library"))
            .addToCenter(
                JBScrollPane(librariesJBList).apply {
                    // keep the border on all four sides
                    putClientProperty(UIUtil.KEEP_BORDER_SIDES, 15)
                }
            )
    }

    /**
     * If the value or its name is null, the cell shows "<unnamed>".
     */
    private fun createLibrariesList(): JBList<LibInfo> {
        return JBList(libsList).also { list ->
            list.cellRenderer = object : ColoredListCellRenderer<LibInfo?>() {
                override fun customizeCellRenderer(list: JList<out LibInfo?>, value: LibInfo?, index: Int,
                                                   selected: Boolean, hasFocus: Boolean) {
                    value?.name?.let { append(it) }
                            ?: append("<unnamed>")
                }
            }
        }
    }

    private fun createUnknownLabel() = JBLabel("-")

    /**
     * The URL is also passed as the link's data object. The click handler casts that object back
     * to String and opens it in the browser.
     */
    private fun linkOrUnknownLabel(url: String): JLabel {
        return if (url.isNotBlank()) {
            LinkLabel(url, null, { _: LinkLabel<Any>?, description: Any? -> BrowserUtil.browse(description as String) }, url)
        } else {
            createUnknownLabel()
        }
    }
}
